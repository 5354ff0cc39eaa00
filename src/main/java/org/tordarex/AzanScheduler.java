package org.tordarex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Picks the next prayer time from the retriever and sets one exact wake-up alarm for it.
 * Construction either loads the stored config or stores a new one.
 */
public class AzanScheduler implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final String TAG = "AzanScheduler";
  Context mCtx = null;
  AzanTimeRetriever mRetriever = null;
  ConfigParams mConfigParams = null;

  /**
   * Uses the stored config without forcing a retrieval. It throws SchedulerError when nothing has
   * been configured yet.
   */
  public AzanScheduler(Context ctx) throws SchedulerError {
    try {
      init(ctx, null, false);
    } catch (AzanTimeRetriever.RetrieveError e) {
      Log.e(TAG, e.getMessage(), e);
      throw new SchedulerError("Azan retreiver error: " + e.getMessage());
    }
  }

  /**
   * Saves the given config and forces a fresh prayer time retrieval, so a changed city or method
   * takes effect at once.
   */
  public AzanScheduler(
      Context ctx,
      String lat,
      String lon,
      int calcMethod,
      long tzOffsetInMins,
      int sect) throws SchedulerError {

    ConfigParams configParams = new ConfigParams(
        lat, lon, calcMethod, tzOffsetInMins, sect);

    try {
      init(ctx, configParams, true);
    } catch (AzanTimeRetriever.RetrieveError e) {
      Log.e(TAG, e.getMessage(), e);
      throw new SchedulerError("Azan retreiver error: " + e.getMessage());
    }
  }

  /**
   * The config is written to the DB before the retriever is built, so it stays stored even if
   * retrieval then fails. The adapter is closed on every path, including the SchedulerError throw.
   */
  private void init(
      Context ctx,
      ConfigParams configParams,
      boolean forcePrayerTimeRetrieval)
          throws AzanTimeRetriever.RetrieveError, SchedulerError {

    mCtx = ctx;

    DbAdapter dbAdapter = null;

    try {
      dbAdapter = new DbAdapter(mCtx);
      if (null == configParams) {
        // No config provided; Read if from database and use it
        mConfigParams = dbAdapter.getConfig();
        if (!mConfigParams.isConfigured()) {
          throw new SchedulerError("No configuration found");
        }
      } else {
        // Use the config provied this time around; and store it in DB for
        // future use
        mConfigParams = configParams;
        dbAdapter.updateConfig(configParams);
      }

      mRetriever = new AzanTimeRetriever(mCtx, mConfigParams, forcePrayerTimeRetrieval);
    } finally {
      if (null != dbAdapter) {
        dbAdapter.close();
      }
    }
  }

  /**
   * Request code 1 and an AlarmReceiver intent must match cancelPreviousAlarms so cancel finds
   * this alarm. FLAG_UPDATE_CURRENT replaces the extras of an existing match, so only one azan
   * alarm is pending.
   */
  void scheduleNextAzan() throws SchedulerError {
    Log.d(TAG, "In schedule Next Azan");
    ScheduleInfo nextAzanInfo = getNextAzanInfo();

    // get a reference to Android's alarm manager
    AlarmManager alarmManager = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);

    // create an intent that will trigger the receiver that kick starts the
    // service
    Intent intent = new Intent(mCtx, AlarmReceiver.class);

    // pass the sect, azan time and prayer within the intent
    intent.putExtra("sect", mConfigParams.mSect);
    // azan_time is epoch milliseconds. prayer_id is an enum ordinal that AzanService decodes with
    // PrayerID.values(), so reordering PrayerID changes which prayer is announced.
    intent.putExtra("azan_time", nextAzanInfo.time().getTime());
    intent.putExtra("prayer_id", nextAzanInfo.prayerID().ordinal());

    // create the pending intent, wrapping the initial intent
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
        mCtx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // From KitKat, set() may be deferred by the system, so setExact keeps the alarm on the prayer
    // time. RTC_WAKEUP wakes a sleeping device.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
      alarmManager.set(
          AlarmManager.RTC_WAKEUP, nextAzanInfo.time().getTime(), pendingIntent);
    } else {
      alarmManager.setExact(
          AlarmManager.RTC_WAKEUP, nextAzanInfo.time().getTime(), pendingIntent);
    }

    Log.i(TAG, "Next alarm set");

    // Store the next azan time in DB
    DbAdapter dbAdapter = new DbAdapter(mCtx);
    // Stored only after the alarm is set.
    dbAdapter.updateNextAzanTime(nextAzanInfo.time().getTime());
    dbAdapter.close();
  }

  /** Cancels any previous pending alarms */
  void cancelPreviousAlarms() {
    // Intent matching ignores extras, so this extra-less intent with request code 1 matches the
    // alarm set by scheduleNextAzan.
    Log.i(TAG, "Cancelling all previous alarms...");
    // get a reference to Android's alarm manager
    AlarmManager alarmManager = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);

    // create an intent that will trigger the receiver that kick starts the
    // service
    Intent intent = new Intent(mCtx, AlarmReceiver.class);

    // create the pending intent, wrapping the initial intent
    PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
        mCtx, 1, intent, 0);

    // Cancel the alarm
    alarmManager.cancel(cancelPendingIntent);
  }

  /**
   * Returns the first of today's times strictly after now, checked in prayer order. A time equal
   * to now counts as passed. At 13:00 with Dhuhr at 12:30 and Asr at 15:45, Asr is returned. After
   * Isha it falls through to tomorrow's Fajr. Retriever errors become SchedulerError.
   */
  private ScheduleInfo getNextAzanInfo() throws SchedulerError {
    try {
      Date now = Calendar.getInstance().getTime();

      Date fajrTime = mRetriever.getTodaysFajrTime();
      if (now.getTime() < fajrTime.getTime()) {
        Log.i(TAG, "Next Azan: Fajr Time: " + fajrTime.toLocaleString());
        return new ScheduleInfo(PrayerID.FAJR, fajrTime);
      }

      Date dhuhrTime = mRetriever.getTodaysDhuhrTime();
      if (now.getTime() < dhuhrTime.getTime()) {
        Log.i(TAG, "Next Azan: Dhuhr Time: " + dhuhrTime.toLocaleString());
        return new ScheduleInfo(PrayerID.DHUHR, dhuhrTime);
      }

      Date asrTime = mRetriever.getTodaysAsrTime();
      if (now.getTime() < asrTime.getTime()) {
        Log.i(TAG, "Next Azan: Asr Time: " + asrTime.toLocaleString());
        return new ScheduleInfo(PrayerID.ASR, asrTime);
      }

      Date maghribTime = mRetriever.getTodaysMaghribTime();
      if (now.getTime() < maghribTime.getTime()) {
        Log.i(TAG, "Next Azan: Maghrib Time: " + maghribTime.toLocaleString());
        return new ScheduleInfo(PrayerID.MAGHRIB, maghribTime);
      }

      Date ishaTime = mRetriever.getTodaysIshaTime();
      if (now.getTime() < ishaTime.getTime()) {
        Log.i(TAG, "Next Azan: Isha Time: " + ishaTime.toLocaleString());
        return new ScheduleInfo(PrayerID.ISHA, ishaTime);
      }

      // If we get here then all of today's prayers have passed and we need
      // tomorrow's fajr time.
      Date tomorrowsFajrTime = mRetriever.getTomorrowsFajrTime();
      Log.i(TAG, "Next Azan: Tomorrow's Fajr Time: " + tomorrowsFajrTime.toLocaleString());
      return new ScheduleInfo(PrayerID.FAJR, tomorrowsFajrTime);
    } catch (AzanTimeRetriever.RetrieveError e) {
      Log.e(TAG, e.getMessage(), e);
      throw new SchedulerError("Unable to get next Azan Time: " + e.getMessage());
    }
  }

  class SchedulerError extends Exception {
    private static final long serialVersionUID = 1L;

    SchedulerError(String message) {
      super(message);
    }
  }
}
