/*
 * Runs the background sync work each time the service is started, usually by AlarmReceiver's
 * alarm. It always starts the upload task, and starts the download and Drive-delete tasks only
 * when their preferences are on. Static task fields keep at most one of each running per process.
 * Files waiting in the deleted-files store are passed to DeleteTask. If the app's task is removed,
 * a one-shot alarm restarts the service one second later.
 */
package com.lanbetec.cloud.sync.task;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanbetec.cloud.sync.utils.Utils;

import java.util.Map;

public class AutoSyncService extends Service {

	/**
	 * Static so they outlive a single service instance; stopUpload reads autoSyncTask without an
	 * instance.
	 */
	private static AutoSyncTask autoSyncTask;
	private static AutoDownloadTask autoDownloadTask;
	private static AutoDeleteTask autoDeleteTask;

	@Override
	public IBinder onBind(Intent intent) {
	   return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A task that is still pending or running is left alone, so repeated starts do not overlap
		// it.
		if(autoSyncTask == null || autoSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			autoSyncTask = new AutoSyncTask(this);
		    autoSyncTask.execute();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// autodownload and autodelete only run when enabled in the preferences
		boolean manualDownload = prefs.getBoolean("download", false);
		if(manualDownload && (autoDownloadTask == null || autoDownloadTask.getStatus() == AsyncTask.Status.FINISHED)) {
			autoDownloadTask= new AutoDownloadTask(this);
		    autoDownloadTask.execute();
		}
		boolean syncDriveDeletes = prefs.getBoolean("syncDriveDeletes", false);
		if(syncDriveDeletes && (autoDeleteTask == null || autoDeleteTask.getStatus() == AsyncTask.Status.FINISHED)) {
			autoDeleteTask= new AutoDeleteTask(this);
		    autoDeleteTask.execute();
		}
		// check for any files which have to be deleted
		try {
			// Any exception here, including one from the read, is swallowed so the start still
			// completes.
			Map<String, String> deletedFiles = Utils.deserializeSyncedFiles(Utils.DELETED_FILES, this);
			if(deletedFiles.size() > 0) {
				(new DeleteTask(this, null)).execute();
			}
		} catch(Exception e) {} // ignore
		// Asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.e("FLAGX : ", "1");
			Intent restartServiceIntent = new Intent(getApplicationContext(),
					this.getClass());
			restartServiceIntent.setPackage(getPackageName());
			// Request code 1 keeps this PendingIntent separate from the request code 0 one used by
			// AlarmReceiver, so the repeating sync alarm is not replaced.
			PendingIntent restartServicePendingIntent = PendingIntent.getService(
					getApplicationContext(), 1, restartServiceIntent,
					 PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext()
					.getSystemService(ALARM_SERVICE);
			// ELAPSED_REALTIME fires one second later but does not wake a sleeping device.
			alarmService.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 1000,
					restartServicePendingIntent);
			super.onTaskRemoved(rootIntent);
		}
	}
	
	/**
	 * Interrupts the upload task only while it is running; pending or finished tasks and the
	 * download and delete tasks are left alone.
	 */
	public static void stopUpload() {
		if(autoSyncTask != null && autoSyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			autoSyncTask.cancel(true);
		}
	}
}
