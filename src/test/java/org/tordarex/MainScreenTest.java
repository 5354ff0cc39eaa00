/*
 * Robolectric tests of the main activity opened through Launch.launch. The screen's state is set
 * up by what is stored first: nothing at all, times only, config and times, or a pending player
 * job. The tests check the shown times and the status text, and what the action button does in
 * each state. They also cover the per-prayer mute button, the time-format and about menu items,
 * and the error when scheduling fails.
 */
package org.tordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Ordered as Fixtures.storeTimes passes the times, so TIME_IDS[i] must show times[i] in the
     * test below.
     */
    private static final int[] TIME_IDS = {R.id.text_view_fajr_time, R.id.text_view_dhuhr_time,
            R.id.text_view_asr_time, R.id.text_view_maghrib_time, R.id.text_view_isha_time,
            R.id.text_view_sunrise_time, R.id.text_view_sunset_time, R.id.text_view_imsaak_time};

    /**
     * Shared with the other test classes for reading any text field or text view.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyDatabaseAsksForConfiguration() throws Exception {
        Activity main = Launch.launch().get();
        for (int id : TIME_IDS) {
            // With no times stored, every time view shows a dash.
            assertEquals("-", text(main, id));
        }
        assertEquals("Couldn't retrieve prayer times. Is the app configured?", text(main, R.id.text_view_status));
        Button action = main.findViewById(R.id.button_action);
        // With nothing stored, the action button's label is Configure, and clicking it starts the
        // Configure activity.
        assertEquals("Configure", action.getText().toString());
        action.performClick();
        assertEquals(Configure.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void muteButtonSwitchesBetweenFullAndNotifyOnly() throws Exception {
        // Times are stored but no config, which is enough to show the times and use the mute
        // buttons.
        Fixtures.storeTimes();
        Activity main = Launch.launch().get();
        String[] times = {"05:12", "12:30", "15:45", "18:05", "19:30", "06:40", "18:02", "05:02"};
        for (int i = 0; i < TIME_IDS.length; i++) {
            assertEquals(times[i], text(main, TIME_IDS[i]));
        }
        ImageButton mute = main.findViewById(R.id.ibn_mute_asr);
        DbAdapter dba = new DbAdapter(main);
        // A click switches Asr between FULL and NOTIFY_ONLY in the database and swaps the icon.
        // Dhuhr stays FULL, so the switch touches only its own prayer.
        mute.performClick();
        assertEquals(AlarmMode.NOTIFY_ONLY, dba.getAlarmMode(PrayerID.ASR));
        assertEquals(R.drawable.mute35, shadowOf(mute.getDrawable()).getCreatedFromResId());
        assertEquals(AlarmMode.FULL, dba.getAlarmMode(PrayerID.DHUHR));
        mute.performClick();
        assertEquals(AlarmMode.FULL, dba.getAlarmMode(PrayerID.ASR));
        assertEquals(R.drawable.speaker35, shadowOf(mute.getDrawable()).getCreatedFromResId());
        dba.close();
    }

    @Test
    public void timeFormatMenuRedrawsInTwelveHours() throws Exception {
        Fixtures.storeTimes();
        Activity main = Launch.launch().get();
        shadowOf(main).clickMenuItem(R.id.mi_time_format);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) prompt.findViewById(R.id.rb_12_hr_format)).performClick();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DbAdapter dba = new DbAdapter(main);
        assertEquals(DbAdapter.TIME_FORMAT_12HR, dba.getTimeFormat());
        dba.close();
        // 19:30 becomes 7:30 and 18:05 becomes 6:05, with no AM or PM suffix. 12:30 stays 12:30,
        // so the noon hour is kept as 12, not 0.
        assertEquals("7:30", text(main, R.id.text_view_isha_time));
        assertEquals("6:05", text(main, R.id.text_view_maghrib_time));
        assertEquals("12:30", text(main, R.id.text_view_dhuhr_time));
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        Activity main = Launch.launch().get();
        shadowOf(main).clickMenuItem(R.id.mi_about);
        TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The full text is passed as the message, so a failed check shows what the dialog said.
        assertTrue(about.getText().toString(), about.getText().toString().contains("Azan Version 1.0\n"));
    }

    @Test
    public void pendingPlayerJobShowsStopWhichCancelsIt() throws Exception {
        Fixtures.storeConfig(Configure.SECT_SUNNI);
        Fixtures.storeTimes();
        // The job is pending before the activity starts, so the main screen finds it on launch and
        // shows the playing state.
        AzanPlayer.schedulePlayerJob(Fixtures.app());
        Activity main = Launch.launch().get();
        assertEquals("Azan playing", text(main, R.id.text_view_status));
        Button action = main.findViewById(R.id.button_action);
        assertEquals("Stop", action.getText().toString());
        action.performClick();
        // Stop cancels the job at once. The status text changes later, so the test polls for it.
        assertFalse(AzanPlayer.playerJobIsScheduled(main));
        Fixtures.idleUntil(() -> !text(main, R.id.text_view_status).equals("Azan playing"));
    }

    @Test
    public void setSchedulesTheNextAzanAndTheCountdownFollows() throws Exception {
        Fixtures.storeConfig(Configure.SECT_SUNNI);
        Fixtures.storeTimes();
        Activity main = Launch.launch().get();
        // Config and times exist but no alarm, so the button offers Set.
        assertEquals("Azan not scheduled", text(main, R.id.text_view_status));
        Button action = main.findViewById(R.id.button_action);
        assertEquals("Set", action.getText().toString());
        action.performClick();
        // Scheduling runs off the main thread, so the test polls until the countdown text appears.
        Fixtures.idleUntil(() -> text(main, R.id.text_view_status).startsWith("Next Azan: "));
        assertNotNull(Fixtures.alarms().peekNextScheduledAlarm());
    }

    @Test
    public void setReportsASchedulingFailure() throws Exception {
        Fixtures.storeConfig(Configure.SECT_SUNNI);
        DbAdapter dba = new DbAdapter(Fixtures.app());
        // Every time today is midnight, so all of them have passed, and nothing is stored for
        // tomorrow.
        dba.insertPrayerTime(Utility.getCurrYear(), Utility.getCurrMonth(), Utility.getCurrDay(),
                "00:00", "00:00", "00:00", "00:00", "00:00", "00:00", "00:00", "00:00");
        dba.close();
        Activity main = Launch.launch().get();
        String url = System.getProperty("prayer.times.url");
        // Port 1 on the loopback address refuses the connection, so fetching tomorrow's times
        // fails. The finally block restores the property so later tests keep the original value.
        System.setProperty("prayer.times.url", "http://127.0.0.1:1");
        try {
            // every time today has passed, and tomorrow's can't be had
            ((Button) main.findViewById(R.id.button_action)).performClick();
            // The failure arrives as a toast from background work, so the test waits for any
            // toast.
            Fixtures.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            System.setProperty("prayer.times.url", url);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: Unable to schedule Azan: "));
        // A failed attempt leaves the status as it was before the click.
        assertEquals("Azan not scheduled", text(main, R.id.text_view_status));
    }
}
