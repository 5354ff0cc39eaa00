/*
 * Handles an alarm broadcast for one prayer. If the alarm's scheduled time is less than twenty
 * minutes old, it posts a prayer-time notification. It then schedules the Azan player job, but
 * only when the device is neither silent nor on vibrate and the prayer's stored alarm mode is
 * FULL. On every path it then asks AzanScheduler for the next alarm, so each received alarm sets
 * up the one after it. The intent extras must carry "azan_time" in milliseconds, "prayer_id" as a
 * PrayerID ordinal, and "sect", which is only logged.
 */
package org.tordarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

/**
 * Called by AlarmManager to determine if Azan should be played. After playing azan it schedules next
 * azan.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = "AlarmReceiver";
    /**
     * A broadcast delivered 25 minutes after its azanTime only reschedules, while one delivered 19
     * minutes after still notifies and may play.
     */
    private static final int THRESHOLD_IN_MINS = 20;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "OnReceive called. pid" + Process.myPid());
        Log.d(TAG, "onReceive: SECT = " + intent.getExtras().getInt("sect"));
        long azanTime = intent.getExtras().getLong("azan_time");
        // Example: azanTime 12:00:00 and now 12:19:00 gives 1,140,000 ms, below 1,200,000, so the
        // prayer is handled; a future azanTime gives a negative difference and also passes.
        if (System.currentTimeMillis() - azanTime < Utility.minsToMillis(THRESHOLD_IN_MINS))
        {
            // prayer_id is used as an index into PrayerID.values(), so it must be a valid ordinal.
            PrayerID pid = PrayerID.values()[intent.getExtras().getInt("prayer_id")];

            NotificationHelper.prayerTimeNotification(context, pid);

            // Now play Azan if required
            DbAdapter dba = new DbAdapter(context);
            AlarmMode almMode = dba.getAlarmMode(pid);
            dba.close();

            if (!Utility.isDeviceSilentOrOnVibrate(context)
                && almMode.equals(AlarmMode.FULL))
            {
                // schedule the Azan player job
                AzanPlayer.schedulePlayerJob(context);
            }
            else
            {
                Log.d(TAG, "Device is silent or this prayer is muted so would not play Azan");
            }
        }
        else
        {
            Log.w(TAG, "Azan not played as it was scheduled to be played:" + THRESHOLD_IN_MINS + " minutes ago");
        }


        // Reached after both branches, so a skipped stale alarm still keeps the chain of alarms
        // going.
        try
        {
            //schedule next azan. and log it
            Log.d(TAG, "Scheduling Next Azan");
            AzanScheduler scheduler = new AzanScheduler(context);
            scheduler.scheduleNextAzan();
            Log.i(TAG, "Next Azan scheduled");

        }
        catch (AzanScheduler.SchedulerError e)
        {
            // onReceive cannot declare the checked SchedulerError, so it is rethrown unchecked
            // with the original as cause.
            throw new RuntimeException("Got SchedulerError: " + e.getMessage(), e);
        }


    }

}
