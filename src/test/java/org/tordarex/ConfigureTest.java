/*
 * Robolectric tests of the Configure activity. They cover OK's input checks, the full path from OK
 * through stored config, fetched times and a scheduled alarm back to the main screen's countdown,
 * an error reported by the background work, the place lookup, and location detection with and
 * without permission. Work that runs behind a progress dialog or off the main thread is awaited
 * with Fixtures.idleUntil, never with a single idle. Before each test the database is empty, so
 * every test builds the state it needs.
 */
package org.tordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {

    /**
     * setup takes the activity through create, start and resume, so its views and click listeners
     * are ready.
     */
    private static Configure open() {
        return Robolectric.buildActivity(Configure.class).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads whichever alert dialog was shown last, so each check must follow the click that raised
     * it.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void waitForDialog() throws InterruptedException {
        // Configure shows a ProgressDialog while its work runs, so this waits until a different
        // dialog replaces it. A null latest dialog is not a ProgressDialog either, so the wait
        // also ends at once when nothing was shown.
        Fixtures.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    /**
     * A rejected OK must leave the stored config unconfigured, set no alarm and keep the activity
     * open.
     */
    private static void assertNothingStored(Configure configure) {
        DbAdapter dba = new DbAdapter(configure);
        assertFalse(dba.getConfig().isConfigured());
        dba.close();
        assertNull(Fixtures.alarms().peekNextScheduledAlarm());
        assertFalse(configure.isFinishing());
    }

    @Test
    public void okRejectsAMissingLatitudeAndANonNumericLongitude() {
        Configure configure = open();
        // Longitude is valid and latitude is blank, so the first check to fail is the missing
        // latitude.
        type(configure, R.id.edt_longitude, "28.9784");
        configure.findViewById(R.id.btn_ok).performClick();
        assertEquals("Latitude not specified", alertMessage());
        assertNothingStored(configure);

        type(configure, R.id.edt_latitude, "41.0082");
        // Latitude is now valid and longitude is not a number, which brings the longitude check's
        // message.
        type(configure, R.id.edt_longitude, "east");
        configure.findViewById(R.id.btn_ok).performClick();
        assertEquals("Invalid Longitude value specified", alertMessage());
        assertNothingStored(configure);
    }

    /** The first of today's five prayers after now, else tomorrow's Fajr: the scheduler's rule. */
    private static long expectedNextAzan() throws Exception {
        DbAdapter dba = new DbAdapter(Fixtures.app());
        // DbAdapter takes month, day, year in that order; the month is zero-based, as from
        // Calendar.MONTH.
        Hashtable<String, String> today = dba.getAllPrayerTimes(Utility.getCurrMonth(), Utility.getCurrDay(), Utility.getCurrYear());
        // The keys are in the day's order, so the first time after now is the next azan. Times
        // before now are skipped, so after Isha the loop finds nothing.
        for (String key : new String[] {"fajr_time", "dhuhr_time", "asr_time", "maghrib_time", "isha_time"}) {
            long time = Utility.timeStrToDate(today.get(key)).getTime();
            if (time > System.currentTimeMillis()) {
                dba.close();
                return time;
            }
        }
        // Moving a Calendar by one day handles month and year ends: from December 31 it gives
        // January 1 of the next year.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        int day = tomorrow.get(Calendar.DATE), month = tomorrow.get(Calendar.MONTH), year = tomorrow.get(Calendar.YEAR);
        String fajr = dba.getPrayerTime(month, day, year, "fajr_time");
        dba.close();
        // timeStrToDate takes day before month, while getPrayerTime above takes month first.
        return Utility.timeStrToDate(fajr, day, month, year).getTime();
    }

    @Test
    public void okStoresFetchesSchedulesAndTheMainScreenCountsDown() throws Exception {
        // Launch.launch makes AzanService bindable before the main activity starts. On an empty
        // database the action button opens Configure for a result.
        ActivityController<? extends Activity> mainController = Launch.launch();
        Activity main = mainController.get();
        main.findViewById(R.id.button_action).performClick();
        Intent configureIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Pausing main lets the resume below run main's return path after the result is delivered,
        // as when coming back from Configure.
        mainController.pause();

        Configure configure = Robolectric.buildActivity(Configure.class, configureIntent).setup().get();
        type(configure, R.id.edt_latitude, "41.0082");
        type(configure, R.id.edt_longitude, "28.9784");
        configure.findViewById(R.id.rdo_sunni_recitation).performClick();
        configure.findViewById(R.id.btn_ok).performClick();
        // OK stores the config and fetches times off the main thread, so the test polls until
        // Configure finishes itself.
        Fixtures.idleUntil(configure::isFinishing);
        assertEquals(Configure.RSCD_CONFIGURED, shadowOf(configure).getResultCode());

        DbAdapter dba = new DbAdapter(configure);
        ConfigParams config = dba.getConfig();
        assertEquals("41.0082", config.mLat);
        assertEquals("28.9784", config.mLon);
        assertEquals(Configure.SECT_SUNNI, config.mSect);
        assertNotNull(dba.getAllPrayerTimes(Utility.getCurrMonth(), Utility.getCurrDay(), Utility.getCurrYear()));
        dba.close();

        ShadowAlarmManager.ScheduledAlarm alarm = Fixtures.alarms().peekNextScheduledAlarm();
        // An RTC_WAKEUP alarm with a zero window is an exact wall-clock alarm, so its trigger time
        // must equal the computed next azan to the millisecond.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(0, alarm.getWindowLengthMs());
        assertEquals(expectedNextAzan(), alarm.triggerAtTime);
        // The alarm's PendingIntent must target AlarmReceiver, which AlarmTest drives directly.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Hands main the result Configure would return, then resumes it so it reloads today's
        // times and starts the countdown.
        shadowOf(main).receiveResult(configureIntent, Configure.RSCD_CONFIGURED, null);
        mainController.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainScreenTest.text(main, R.id.text_view_fajr_time).equals("-"));
        assertTrue(MainScreenTest.text(main, R.id.text_view_status).startsWith("Next Azan: "));
    }

    @Test
    public void okShowsTheServicesError() throws Exception {
        Configure configure = open();
        // Latitude 95 is numeric but outside ±90. The failure comes back from the work behind the
        // progress dialog, not from OK's checks, so the test waits for that dialog to be replaced.
        type(configure, R.id.edt_latitude, "95");
        type(configure, R.id.edt_longitude, "28.9784");
        configure.findViewById(R.id.btn_ok).performClick();
        waitForDialog();
        // The message is passed as the assertion text, so a failure shows the actual message.
        assertTrue(alertMessage(), alertMessage().startsWith("Got SchedulerError when trying to configure app: "));
        assertFalse(configure.isFinishing());
    }

    /**
     * Types a place name and presses lookup, then waits until the lookup's progress dialog is
     * replaced by its result.
     */
    private static Configure find(String place) throws InterruptedException {
        Configure configure = open();
        type(configure, R.id.edt_loc_desc, place);
        configure.findViewById(R.id.btn_lookup).performClick();
        waitForDialog();
        return configure;
    }

    @Test
    public void findListsMatchesAndFillsTheChosenOne() throws Exception {
        // "tripoli" gives two matches, listed as radio buttons in the order asserted below.
        // Choosing the second and pressing OK fills that place's coordinates.
        Configure configure = find("tripoli");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup choices = prompt.findViewById(R.id.rgp_address_choices);
        assertEquals(2, choices.getChildCount());
        assertEquals("Tripoli, Lebanon", ((TextView) choices.getChildAt(0)).getText().toString());
        assertEquals("Tripoli, Libya", ((TextView) choices.getChildAt(1)).getText().toString());
        choices.getChildAt(1).performClick();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("32.8872", MainScreenTest.text(configure, R.id.edt_latitude));
        assertEquals("13.1913", MainScreenTest.text(configure, R.id.edt_longitude));
    }

    @Test
    public void findReportsNoChoiceNoMatchAndIgnoresAnEmptyName() throws Exception {
        find("Medina");
        // Pressing OK without picking a match shows its own error dialog instead of filling the
        // fields.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Address selected!", alertMessage());

        find("Atlantis");
        assertEquals("Address not found! Try again later.", alertMessage());

        // Clearing the dialog record first means a null here proves that an empty name showed no
        // dialog at all.
        ShadowAlertDialog.reset();
        find("");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void detectFillsTheFixOrSaysItHasNone() {
        // With the permission granted but no fix known yet, detection shows an error toast and
        // fills nothing.
        shadowOf(Fixtures.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Configure configure = open();
        configure.findViewById(R.id.btn_auto_detect).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: Unable to auto detect your location."));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.4225);
        fix.setLongitude(39.8262);
        // simulateLocation gives the location manager a last known fix. Detection then copies it
        // into the fields and empties the place name typed just before.
        shadowOf((LocationManager) configure.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        type(configure, R.id.edt_loc_desc, "Mecca");
        configure.findViewById(R.id.btn_auto_detect).performClick();
        assertEquals("21.4225", MainScreenTest.text(configure, R.id.edt_latitude));
        assertEquals("39.8262", MainScreenTest.text(configure, R.id.edt_longitude));
        assertEquals("", MainScreenTest.text(configure, R.id.edt_loc_desc));
    }

    @Test
    public void detectWithoutPermissionAsksAndAGrantFillsTheFix() {
        // This fix comes only from the network provider, so filling the fields from it shows that
        // detection reads that provider too.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.6892);
        fix.setLongitude(51.389);
        Configure configure = open();
        shadowOf((LocationManager) configure.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        configure.findViewById(R.id.btn_auto_detect).performClick();
        // Without the permission, detection fills nothing and asks for it under the request code.
        assertEquals("", MainScreenTest.text(configure, R.id.edt_latitude));
        assertEquals(Utility.REQUEST_CODE_ACCESS_FINE_LOCATION, shadowOf(configure).getLastRequestedPermission().requestCode);

        shadowOf(Fixtures.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer the permission request by itself, so the test grants the
        // permission and then calls the callback as the system would.
        configure.onRequestPermissionsResult(Utility.REQUEST_CODE_ACCESS_FINE_LOCATION,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("35.6892", MainScreenTest.text(configure, R.id.edt_latitude));
        assertEquals("51.389", MainScreenTest.text(configure, R.id.edt_longitude));
    }
}
