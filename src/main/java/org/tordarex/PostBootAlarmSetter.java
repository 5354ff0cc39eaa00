/*
 * On receiving a broadcast, reads the stored configuration and, only if it is configured,
 * schedules the next azan through AzanScheduler on an AsyncTask. The database is read and closed
 * on the calling thread before the task starts.
 */
package org.tordarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class PostBootAlarmSetter extends BroadcastReceiver {

	private static final String TAG = "PostBootAlarmSetter";

	@Override
	public void onReceive(final Context localCtx, Intent intent) {

		
		Log.i(TAG, "onReceive called");
		
		
		
		// reinstall the alarm after boot

		DbAdapter dba = new DbAdapter(localCtx);
		// getConfig opens the database itself through openIfClosed.
		ConfigParams cp = dba.getConfig();
		dba.close();
		
		if(!cp.isConfigured()) {
			Log.i(TAG, "Azan not scheduled. App not configured yet");
			return;
		}
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
			       
				try {
					AzanScheduler scheduler = new AzanScheduler(localCtx);
					scheduler.scheduleNextAzan();
					Log.i(TAG, "Azan scheduled after boot");
				} catch (AzanScheduler.SchedulerError e) {
					// Rethrown unchecked, so a scheduling failure ends the background task with an
					// exception instead of being logged and ignored.
					throw new RuntimeException("Got SchedulerError in PostBootAlarmSetter: " + e.getMessage(), e);
				}
		       
		       return null;
			}
		};
		
		task.execute();



	}
}
