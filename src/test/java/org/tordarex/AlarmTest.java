/*
 * Robolectric tests of the alarm path. Each test starts from a stored Sunni config and the same
 * times for two days, has AzanScheduler set the next alarm, takes that alarm's saved intent off
 * the shadow alarm manager, and broadcasts it back as the system would. The tests then check the
 * posted notifications and whether a player job was left, and deliver also checks that a next
 * alarm was set. The last test drives the boot receiver the same way.
 */
package org.tordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The alarm that AzanScheduler sets, delivered to AlarmReceiver; and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Runs before each test, so every delivery finds a config and times for today and tomorrow
     * whatever the clock says.
     */
    @Before
    public void configured() {
        Fixtures.storeConfig(Configure.SECT_SUNNI);
        Fixtures.storeTimes();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) Fixtures.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Schedules the next azan, takes its alarm off the alarm manager and returns its intent. */
    private static Intent scheduledAlarm() throws Exception {
        // getNextScheduledAlarm also removes the alarm from the shadow queue, so the queue is
        // empty when deliver runs and any alarm it then finds was set while handling this one.
        new AzanScheduler(Fixtures.app()).scheduleNextAzan();
        return shadowOf(Fixtures.alarms().getNextScheduledAlarm().operation).getSavedIntent();
    }

    /** Delivers the alarm as the system does and tells whether it left a player job and a next alarm. */
    private static boolean deliver(Intent alarm) {
        Fixtures.app().sendBroadcast(alarm);
        // sendBroadcast only queues the receiver on the main looper; idling runs it before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Fixtures.alarms().getNextScheduledAlarm());
        return AzanPlayer.playerJobIsScheduled(Fixtures.app());
    }

    @Test
    public void onTimeAlarmNotifiesAndSchedulesThePlayer() throws Exception {
        Intent alarm = scheduledAlarm();
        assertTrue(deliver(alarm));
        // The alarm carries its prayer as a PrayerID ordinal; a missing extra falls back to
        // ordinal 0.
        PrayerID prayer = PrayerID.values()[alarm.getIntExtra("prayer_id", 0)];
        assertEquals("Time for " + prayer + " prayers",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void mutedPrayerOrSilentRingerNotifiesWithoutPlaying() throws Exception {
        Intent alarm = scheduledAlarm();
        PrayerID prayer = PrayerID.values()[alarm.getIntExtra("prayer_id", 0)];
        DbAdapter dba = new DbAdapter(Fixtures.app());
        // Mutes only the prayer this alarm is for, so a notification still comes but no player job
        // is left.
        dba.updateAlarmMode(prayer, AlarmMode.NOTIFY_ONLY);
        assertFalse(deliver(alarm));
        assertEquals(1, notifications().size());

        // Restores FULL and clears the notifications, so the second half tests the silent ringer
        // alone and the count of 1 covers only the second delivery.
        dba.updateAlarmMode(prayer, AlarmMode.FULL);
        dba.close();
        ((NotificationManager) Fixtures.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ((AudioManager) Fixtures.app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(deliver(scheduledAlarm()));
        assertEquals(1, notifications().size());
    }

    @Test
    public void alarmTwentyMinutesLateOnlySchedulesTheNext() throws Exception {
        Intent alarm = scheduledAlarm();
        // Backdates the azan time by 20 minutes; the receiver then neither notifies nor leaves a
        // player job, yet deliver still asserts that a next alarm was set.
        alarm.putExtra("azan_time", System.currentTimeMillis() - Utility.minsToMillis(20));
        assertFalse(deliver(alarm));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void bootSchedulesTheNextAzanOnlyWhenConfigured() throws Exception {
        Fixtures.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Polls instead of idling once, since the boot receiver's scheduling may finish off the
        // main looper.
        Fixtures.idleUntil(() -> Fixtures.alarms().peekNextScheduledAlarm() != null);

        // Removes the first boot's alarm, so the peek below sees only what the second boot sets.
        Fixtures.alarms().getNextScheduledAlarm();
        DbAdapter dba = new DbAdapter(Fixtures.app());
        // The test expects a config with zero coordinates and zero numeric fields to count as not
        // configured, so the second boot sets no alarm.
        dba.updateConfig(new ConfigParams("0", "0", 0, 0, 0));
        dba.close();
        Fixtures.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Fixtures.alarms().peekNextScheduledAlarm());
    }
}
