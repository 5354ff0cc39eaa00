/*
 * Plays an azan recording from the app's assets as a scheduled job, picking the Sunni or Shia file
 * from the sect in the stored configuration. The static helpers schedule, look up and cancel one
 * job under a fixed ID, so it runs one to three seconds after it is requested. onStartJob starts
 * asynchronous preparation, onPrepared starts playback, and either playback completion or
 * onStopJob calls finishJob. finishJob releases the shared mediaPlayer and reports the job done
 * without rescheduling.
 */
package org.tordarex;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class AzanPlayer extends JobService implements MediaPlayer.OnPreparedListener {
  private static final String TAG = "AzanPlayer";
  /**
   * Used by all three static helpers; because JobScheduler keeps one job per ID, scheduling again
   * replaces a pending player job instead of adding a second one.
   */
  public static final int PLAYER_JOB_ID = 0;
  /**
   * Created in onStartJob and released and cleared in finishJob; null whenever no playback is in
   * progress.
   */
  private MediaPlayer mediaPlayer = null;

  @Override
  public boolean onStartJob(final JobParameters jobParameters) {
    Log.d(TAG, "New AzanPlayer onStart");
    String filename;
    DbAdapter dbAdapter = new DbAdapter(this);
    ConfigParams configParams = dbAdapter.getConfig();
    dbAdapter.close();
    // Anything other than Shia plays the Sunni azan
    if (configParams.mSect == Configure.SECT_SHIA) {
      Log.i(TAG, "Will Play Shia Azan");
      filename = "shia.mp3";
    } else {
      Log.i(TAG, "Will Play Sunni Azan");
      filename = "sunni.mp3";
    }

    try {
      AssetFileDescriptor afd = getAssets().openFd(filename);
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          Log.i(TAG, "Playback Completed. Stoping service");
          finishJob(jobParameters);
        }
      });

      // Asset descriptors refer to the packaged file as a whole, so the start offset and length
      // are needed to select just the mp3 inside it.
      mediaPlayer.setDataSource(
          afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      // Closed once setDataSource has returned; the player works from the data source set above,
      // not from this descriptor.
      afd.close();
      mediaPlayer.setOnPreparedListener(this);
      // Returns at once; the player calls onPrepared on this object when ready, so onStartJob
      // never blocks on loading audio.
      mediaPlayer.prepareAsync();
    } catch (IOException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    // true keeps the job active after this method returns, until finishJob calls jobFinished.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    Log.d(TAG, "New AzanPlayer onStop");

    // Releases the player here too, so audio stops when the system ends the job early.
    finishJob(jobParameters);

    return false; // false == don't reschedule immediatelly
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    Log.d(TAG, "In onPrepared");
    player.start();
  }

  public void finishJob(JobParameters jobParameters) {
    Log.d(TAG, "In finishJob");
    // The null check and reset let a second call, such as completion after a stop, skip a second
    // release.
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    jobFinished(jobParameters, false);
  }

  public static boolean playerJobIsScheduled(Context ctx) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      JobScheduler mgr =
          (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
      // Pending means scheduled but not yet run. getPendingJob came in N; below it this method
      // always answers false.
      return mgr.getPendingJob(AzanPlayer.PLAYER_JOB_ID) != null;
    }
    return false;
  }

  public static void schedulePlayerJob(Context ctx) {
    ComponentName serviceName = new ComponentName(ctx, AzanPlayer.class);

    JobInfo.Builder builder = new JobInfo.Builder(AzanPlayer.PLAYER_JOB_ID, serviceName);
    // Together with the deadline below, playback starts between one and three seconds after
    // scheduling.
    builder.setMinimumLatency(1 * 1000); // wait at least 1s
    builder.setOverrideDeadline(3 * 1000); // maximum delay 3s

    // Below M nothing is scheduled and only an error is logged, so no playback follows.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      JobScheduler mgr =
          (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
      mgr.schedule(builder.build());
    } else {
      Log.e(TAG, "Unable to schedule job as JobScheduler API is not available on this SDK version");
    }
  }

  public static void cancelPlayerJob(Context ctx) {
    Log.d(TAG, "In cancelPlayerJob");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      JobScheduler mgr =
          (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
      // Cancels by the shared ID; below M this method does nothing.
      mgr.cancel(AzanPlayer.PLAYER_JOB_ID);
    }
  }
}
