/*
 * Shows the progress of one Drive upload in a single Android notification, and holds the upload
 * while the "wifiOnly" preference is on and Wi-Fi is down. The constructor reads the preferences
 * and builds one notification builder. The upload library then calls progressChanged on each state
 * change, and each call edits that same builder and reposts it under one ID. The static cancelled
 * flag is shared with NotificationDismissedReceiver, which sets it when the notification is swiped
 * away; after that, in-progress updates are no longer posted.
 */
package com.lanbetec.cloud.sync.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.R;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;

public class FileUploadProgressListener implements MediaHttpUploaderProgressListener {
	/**
	 * One builder is reused for every callback, so changes such as the paused title stay until
	 * they are set again.
	 */
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotifyManager;
	private long startTime;
	private String title;
	/**
	 * Fixed notification ID, equal to the one FolderSyncTask uses, so its success or failure
	 * notification replaces this progress one.
	 */
	private int mId = 13371337;
	private boolean wifiOnly;
	private ConnectivityManager conMan;
	/**
	 * Static, so one dismissal affects every listener instance; this class only reads it.
	 */
	public static boolean cancelled;
	private boolean disableNotification;

	public FileUploadProgressListener(Context context, String fileName, boolean autosync) {
		SharedPreferences generalPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		title = "Auto Sync File Upload";
		if (!autosync) {
			title = "Manual Sync File Upload";
		}
		mNotifyManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap remoteIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.notification_icon);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.notification_icon_small)
				.setLargeIcon(remoteIcon)
				.setContentTitle(title)
				.setContentText(fileName)
				.setContentIntent(contentIntent);
		// The delete intent is attached only when the user allows cancelling, so swiping the
		// notification away sends a broadcast to NotificationDismissedReceiver only in that case.
		boolean allowCancelAutosync = generalPrefs.getBoolean("allowCancelAutosync", false);
		if (allowCancelAutosync) {
			mBuilder.setDeleteIntent(createOnDismissedIntent(context, mId));
		}
		// Defaults to true, so uploads pause without Wi-Fi unless the user turned this off.
		wifiOnly = generalPrefs.getBoolean("wifiOnly", true);
		conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		disableNotification = generalPrefs.getBoolean("disableNotification", false);
	}
	
	private boolean hasWifi() {
		NetworkInfo wifiInfo = conMan.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
		// Devices without Wi-Fi hardware return no Wi-Fi NetworkInfo, which counts as no Wi-Fi.
		if (wifiInfo == null) {
			return false;
		}
		NetworkInfo.State state = wifiInfo.getState();
		// CONNECTING counts as Wi-Fi, so a paused upload resumes once a connection starts rather
		// than when it completes.
		return state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING;
	}

	public void progressChanged(final MediaHttpUploader uploader)
			throws IOException {
		switch (uploader.getUploadState()) {
		case INITIATION_STARTED:
			Log.i("Uploader", "Upload Initiation has started.");
			startTime = new Date().getTime();
			break;
		case INITIATION_COMPLETE:
			Log.i("Uploader", "Upload Initiation is Complete.");
			if (!disableNotification) {
				// Posts a determinate bar at 0 of 100 once the upload session exists.
				mBuilder.setProgress(100, 0, false);
				mNotifyManager.notify(mId, mBuilder.build());
			}
			break;
		case MEDIA_IN_PROGRESS:
			// Blocks the upload thread until Wi-Fi returns, rechecking at most every two minutes;
			// an interrupt, as from a cancelled sync, stops the upload.
			while (wifiOnly && !hasWifi()) {
				try { 
					if (!disableNotification) {
						mBuilder.setContentTitle("File Upload Paused");
						mNotifyManager.notify(mId, mBuilder.build());
					}
					// Object.wait needs the uploader's monitor held, or it throws
					// IllegalMonitorStateException.
					synchronized (uploader) {
						uploader.wait(1000*60*2);
					}
				} catch (InterruptedException e) {
					Log.e("Wait error", "Interrupted while waiting for Wi-Fi");
					throw new InterruptedIOException("Upload cancelled while waiting for Wi-Fi");
				}
			}
			
			// getProgress is a fraction from 0 to 1 and the cast truncates, so 0.374 becomes 37.
			int i = (int) (uploader.getProgress() * 100);
			if (!disableNotification && !cancelled) {
				// Restores the normal title in case the pause loop above changed it.
				mBuilder.setContentTitle(title);
				mBuilder.setProgress(100, i, false);
				mNotifyManager.notify(mId, mBuilder.build());
			}

			break;
		case MEDIA_COMPLETE:
			Log.i("Uploader", "Upload is Complete!");
			if (!disableNotification) {
				mBuilder.setProgress(100, 100, false);
				mNotifyManager.notify(mId, mBuilder.build());
			}
			break;
		// States with no visible change, and any unknown state, post nothing.
		case NOT_STARTED:
		default:
			break;
		}
	}

	private PendingIntent createOnDismissedIntent(Context context, int notificationId) {
	    Intent intent = new Intent(context, NotificationDismissedReceiver.class);
	    intent.putExtra("notificationId", notificationId);

	    // The notification ID serves as the request code, so broadcasts built for different IDs
	    // give separate PendingIntents; differing extras alone would not.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, 0);
	    return pendingIntent;
	}
	
   
}
