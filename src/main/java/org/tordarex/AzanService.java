/*
 * Handles start intents whose extras carry an action code under KEY_ACTION: stop the azan, play
 * it, or configure, which does nothing. A play request posts a notification for the prayer and
 * checks the ringer state and the stored AlarmMode for that prayer. Only when the device makes
 * sound and the mode is FULL does it pick an asset by sect and prayer and play it. In every play
 * request it then has AzanScheduler set the next alarm on a background thread. Playback completion
 * stops the service, and onDestroy stops and releases the player. Bound clients in the same
 * process reach the instance through LocalBinder to check or stop playback.
 */
package org.tordarex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;

/**
 * Service that plays the azan and schedules the next one.
 */
public class AzanService extends Service {

  /**
   * Codes start at 1 because Bundle.getInt returns 0 for a missing key, and 0 is treated as no
   * action below.
   */
  public static final int ACTION_CONFIGURE = 1;
  public static final int ACTION_PLAY_AZAN = 2;
  public static final int ACTION_STOP_AZAN = 3;
  public static final String KEY_ACTION = "act";

  private MediaPlayer mediaPlayer;
  static final String TAG = "AzanService";
  Handler handler = new Handler();
  AzanTimeRetriever mRetriever = null;
  boolean mFirstTime = true;

  HashSet<Handler> mObservers = new HashSet<Handler>();

  private final IBinder mBinder = new LocalBinder();

  /**
   * Hands back the service object itself, so a client can use it only from the same process.
   */
  public class LocalBinder extends Binder {
    AzanService getService() {
      // Return this instance of LocalService so clients can call public methods
      return AzanService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    Log.i(TAG, "onCreate");
    super.onCreate();

    createNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStart(intent, startId);
    Log.d(TAG, "OnStart called. pid" + android.os.Process.myPid());

    Log.i(TAG, "onStart");
    // A sticky service restarted by the system gets a null intent; there is nothing to act on
    // then.
    if (null == intent) {
      return START_STICKY;
    }

    // Get Bundle of extras, and check the action
    Bundle extras = intent.getExtras();
    if (extras == null) {
      Log.w(TAG, "No action specified. Ignoring request ... ");
      return START_STICKY;
    }
    int action = extras.getInt(KEY_ACTION);
    if (action == 0) {
      Log.w(TAG, "No action specified. Ignoring request ... ");
      return START_STICKY;
    }

    switch (action) {
      case ACTION_STOP_AZAN:
        stopAzanAndService();
        break;

      case ACTION_PLAY_AZAN:

        Log.i(TAG, "Azan Service received request to play azan");

        // prayer_id holds the ordinal that AzanScheduler stored, and indexing values() turns it
        // back into the constant; a missing extra reads as 0 and gives the first constant.
        PrayerID prayerID = PrayerID.values()[intent.getExtras().getInt("prayer_id")];
        Log.d(TAG, "PrayerID: " + prayerID);

        // Post a notification
        NotificationHelper.prayerTimeNotification(this, prayerID);

        // Silent or vibrate only suppresses the audio; the notification above is already posted
        // and the next azan is still scheduled below.
        final boolean deviceSilentOrOnVibrate = Utility.isDeviceSilentOrOnVibrate(this);

        DbAdapter dbAdapter = new DbAdapter(this);
        AlarmMode azanMode = dbAdapter.getAlarmMode(prayerID);
        dbAdapter.close();

        Log.d(TAG, "Azan mode: " + azanMode);

        // If the device isn't silent and the azan mode is AlarmMode.FULL then
        // read the sect and play azan
        if (!deviceSilentOrOnVibrate) {
        if (azanMode.equals(AlarmMode.FULL)) {
          // The sect comes from the alarm's extras, so it is the one configured when this alarm
          // was set, not a later change.
          int sect = intent.getExtras().getInt("sect");
          if (sect == Configure.SECT_SHIA) {
            Log.i(TAG, "Playing Shia Azan");
            playAzan("shia.mp3");
          } else if (sect == Configure.SECT_SUNNI) {
            // If fajor time play fajor azan
            if (prayerID.equals(PrayerID.FAJR)) {
              Log.i(TAG, "Playing Sunni fajr Azan");
              playAzan("fajr.mp3");
            } else {
              Log.i(TAG, "Playing Sunni Azan");
              playAzan("sunni.mp3");
            }
          } else {
            // With an unknown sect nothing plays, but the next azan is still scheduled.
            String notificationTitle = "Error";
            String notificationMessage =
                "Unable to play Azan. Unrecognized sect: " + sect;
            NotificationHelper.displayNotification(
                this, notificationTitle, notificationMessage);
          }
        }
      }

        // AzanScheduler reads the database and fetches prayer times, so this runs off the main
        // thread. A SchedulerError is wrapped in a RuntimeException and thrown from the background
        // task.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            try {
              // Now schedule the next azan time
              AzanScheduler scheduler = new AzanScheduler(AzanService.this);
              scheduler.scheduleNextAzan();
              Log.i(TAG, "Next Azan scheduled in AzanService");
            } catch (AzanScheduler.SchedulerError e) {
              throw new RuntimeException("Got SchedulerError in AzanService: " + e.getMessage(), e);
            }
            return null;
          }
        }.execute();

        break;

      // Starting the service with this action only brings it up, which creates the notification
      // channel in onCreate.
      case ACTION_CONFIGURE:
        // No-op
        break;

      default:
        Log.e(TAG, "Unrecognized action: " + action);
        break;
    }

    // Asks the system to recreate the service if it is killed, which leads to the null intent
    // handled above.
    return START_STICKY;
  }

  private void createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = "Azan Notification Channel";
      String description = "The notification channel for Azan app";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      // Notifications posted with Globals.NOTIFICATION_CHANNEL_ID on API 26 and higher go to this
      // channel.
      NotificationChannel channel = new NotificationChannel(Globals.NOTIFICATION_CHANNEL_ID, name, importance);
      channel.setDescription(description);
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = getSystemService(
          NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "onDestroy");
    super.onDestroy();

    stopAzan();
    releaseMediaPlayer();
  }

  private void releaseMediaPlayer() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  /**
   * Both steps check for null, so calling this while nothing plays does nothing.
   */
  private void stopAzan() {
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      releaseMediaPlayer();
    }
  }

  public void stopAzanAndService() {
    stopAzan();
    stopSelf();
  }

  private void playAzan(String filename) {
    Log.i(TAG, "playAzan() called. filename: " + filename);
    // A new request replaces an azan that is still playing, releasing the old player at once.
    if (mediaPlayer != null) {
      releaseMediaPlayer();
    }
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "Playback Completed. Stoping service");
        // Ending the service leads to onDestroy, which releases the player.
        stopSelf();
      }
    });

    // The player holds a partial wake lock while playing so audio continues with the screen off.
    mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
    try {
      AssetFileDescriptor afd = getAssets().openFd(filename);
      mediaPlayer.setDataSource(
          afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      // prepare() blocks the calling thread until the file is ready, unlike the asynchronous
      // preparation in AzanPlayer.
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (IOException e) {
      // A failure is shown to the user as a notification; the service itself is not stopped here.
      String notificationTitle = "Error";
      String notificationMessage =
          "Unable play azan file: " + filename + ". " + e.getMessage();
      NotificationHelper.displayNotification(
          this, notificationTitle, notificationMessage);
      e.printStackTrace();
    }
  }

  /**
   * Returns false once stopAzan or onDestroy has released and cleared the player.
   */
  public boolean azanIsPlaying() {
    if (mediaPlayer == null) {
      return false;
    }

    return mediaPlayer.isPlaying();
  }
}
