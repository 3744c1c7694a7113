/*
 * Uploads, in the background, the photos and videos that the synced-files store doesn't yet list,
 * but only when auto sync is on, an account is set, the charging and Wi-Fi rules hold and an
 * upload folder exists. getMediaFolders groups the media store's files by folder, and each chosen
 * folder (all of them with "syncAll", else those checked in the autosync preferences) goes to a
 * Drive subfolder named after its last path segment. The store is saved after every file. A run
 * that uploads at least one file writes a report to "gcsPrefsFile" and may post a notification.
 */
package com.lanbetec.cloud.sync.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.R;
import com.lanbetec.cloud.sync.adapter.AutosyncFolderAdapter;
import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Uploads the not yet synced photos and videos of the folders checked for auto sync (every folder
 * with "syncAll") into their subfolders of the upload folder, and leaves a report for MainActivity.
 */
public class AutoSyncTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * True while the task uploads; manual uploads and upload folder changes wait for it.
	 */
	public static boolean isRunning = false;
	/**
	 * Set when a new camera picture forced this run.
	 */
	public static boolean photoForce = false;

	private Context context;
	private SharedPreferences generalPrefs;
	/**
	 * Private "gcsPrefsFile" preferences, used here only for the report keys that are written
	 * after a run.
	 */
	private SharedPreferences appSettings;
	private GDSCredential credential;
	private DriveUtils driveUtils;

	public AutoSyncTask(Context context) {
		this.context = context;
		this.generalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.appSettings = context.getSharedPreferences("gcsPrefsFile", Context.MODE_PRIVATE);
		this.driveUtils = new DriveUtils(context);
		this.credential = this.driveUtils.getGdsCredential();
	}

	protected final Boolean doInBackground(Void... params) {
		boolean isAutoSyncEnabled = generalPrefs.getBoolean("autoSync", false);
		if(!isAutoSyncEnabled) {
			return false; // do not sync if autosync disabled
		}
		if (credential.getSelectedAccount() == null) {
			// no account has been configured yet
			return false;
		}
		boolean isAutosyncCharging = generalPrefs.getBoolean("autosyncCharging", false);
		// With "autosyncCharging" set, the run is skipped while the battery broadcast reports no
		// power source plugged in.
		if(isAutosyncCharging && !Utils.isConnected(context)) {
			return false;
		}
		// Defaults to true, so a missing key still demands Wi-Fi, and a CONNECTING state is
		// accepted as well as CONNECTED.
		boolean wifiOnly = generalPrefs.getBoolean("wifiOnly", true);
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Devices without Wi-Fi hardware return no Wi-Fi NetworkInfo, which counts as disconnected.
		NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : NetworkInfo.State.DISCONNECTED;
		if(wifiOnly && wifi != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTING) {
			return false;
		}
		// Set only after every early check, so a skipped run never shows as running; the finally
		// block clears it even when the try returns early or throws.
		AutoSyncTask.isRunning = true;
		boolean retVal = true;
		int uploadCount = 0;
		long uploadBytes = 0;
		long startTime = new Date().getTime();
		try {
			String rootFolderId = driveUtils.getRootFolderId();
			if (rootFolderId == null) {
				// no upload folder has been selected, or it was deleted on Drive
				return false;
			}
			Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
			SharedPreferences autoSyncPrefs = context.getSharedPreferences(
					AutosyncFolderAdapter.AUTOSYNC_PREFS_NAME, Context.MODE_PRIVATE);
			boolean syncAll = generalPrefs.getBoolean("syncAll", false);
			// The TreeMap makes folders go in case-insensitive path order.
			Map<String, List<String>> folders = getMediaFolders();
			for (String folderPath : folders.keySet()) {
				if (isCancelled()) {
					break;
				}
				// Per-folder choices are keyed by the full folder path, as getMediaFolders builds
				// it.
				if (!syncAll && !autoSyncPrefs.getBoolean(folderPath, false)) {
					continue;
				}
				List<String> unsynced = new ArrayList<String>();
				for (String path : folders.get(folderPath)) {
					if (uploadedFiles.get(path) == null) {
						unsynced.add(path);
					}
				}
				if (unsynced.isEmpty()) {
					continue;
				}
				// Takes the last path segment, for example "/storage/emulated/0/DCIM/Camera" gives
				// "Camera", so two folders with the same last name share one Drive subfolder.
				String subFolderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
				String subFolderId = driveUtils.getSubFolderId(rootFolderId, subFolderName);
				// getSubFolderId may have recorded folder ids, so the map is read again.
				uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
				for (String path : unsynced) {
					if (isCancelled()) {
						break;
					}
					// When DriveUtils returns a Drive file for this path in the subfolder, only
					// its id is recorded; such files don't count toward the report.
					File file = driveUtils.getDriveFile(path, subFolderId);
					if (file != null) {
						uploadedFiles.put(path, file.getId());
					} else {
						File uploadedFile = driveUtils.uploadFile(false, path, subFolderId,
								ImageUtils.getMimeType(path), null, true);
						if (uploadedFile != null) {
							// Recorded only when Drive's MD5 matches, as in FolderSyncTask.
							File uploadedDriveFile = driveUtils.getDriveFile(uploadedFile.getId());
							// On a checksum mismatch the Drive copy is deleted and the path stays
							// unrecorded, so a later run tries it again.
							if (Utils.getMD5Checksum(path).equals(uploadedDriveFile.getMd5Checksum())) {
								uploadedFiles.put(path, uploadedFile.getId());
								uploadCount++;
								uploadBytes += new java.io.File(path).length();
							} else {
								driveUtils.deleteDriveFile(uploadedDriveFile.getId());
							}
						}
					}
					// Saving after each file keeps finished uploads recorded even if the run is
					// cancelled or throws partway.
					Utils.serializeSyncedFiles(uploadedFiles, Utils.SYNCED_FILES, context);
				}
			}
		} catch (Exception e) {
			// A failure ends the whole run with false, but the files saved so far stay recorded
			// and the report below is still written.
			retVal = false;
		} finally {
			AutoSyncTask.isRunning = false;
		}
		if (uploadCount > 0) {
			SharedPreferences.Editor editor = appSettings.edit();
			editor.putBoolean("showReport", true);
			editor.putInt("reportUploadCount", uploadCount);
			// Bytes become megabytes, for example 3145728 / 1048576 = 3.0, and minutes use integer
			// division, so a 90-second run reports 1.
			editor.putFloat("reportMegabytes", uploadBytes / 1048576f);
			editor.putLong("reportMinutes", (new Date().getTime() - startTime) / 60000);
			editor.commit();
			if (!generalPrefs.getBoolean("disableNotification", false)) {
				createSuccessNotification(uploadCount);
			}
		}
		// A camera-forced run goes back to the configured schedule.
		if (photoForce) {
			// Clears the camera force before rescheduling, so later runs follow the configured
			// schedule.
			photoForce = false;
			AlarmReceiver.scheduleAlarms(context, false);
		}
		return retVal;
	}

	/**
	 * The media store's photos and videos, grouped by folder path as on the main screen.
	 */
	private Map<String, List<String>> getMediaFolders() {
		// Case-insensitive keys also merge folders that differ only in case, such as "/DCIM" and
		// "/dcim", into the list under the first key added.
		Map<String, List<String>> folders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
		for (Uri uri : uris) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			// A query can return null, for example when the media store is unavailable; that URI
			// is skipped.
			if (cursor == null) {
				continue;
			}
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Requires a slash past index 0 and an existing file, which drops stale
				// media-store rows and files at the root; the chosen photo and video types come
				// from ImageUtils.
				if (path != null && path.lastIndexOf("/") > 0 && new java.io.File(path).exists()
						&& (ImageUtils.isAllowableImageFileType(path, true, true) || ImageUtils.isVideoFileType(path))) {
					String folderPath = path.substring(0, path.lastIndexOf("/"));
					if (!folders.containsKey(folderPath)) {
						folders.put(folderPath, new ArrayList<String>());
					}
					folders.get(folderPath).add(path);
				}
			}
			cursor.close();
		}
		return folders;
	}

	private void createSuccessNotification(int uploadCount) {
		String text = "1 file uploaded";
		// Only called with a count above zero, so 1 gives "1 file uploaded" and, for example, 5
		// gives "5 files uploaded.".
		if(uploadCount > 1) {
			text = uploadCount + " files uploaded.";
		}
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notification_icon_small)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon))
		.setContentTitle("Auto Sync Successful")
		.setContentText(text)
		.setContentIntent(pendingIntent).setAutoCancel(true);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id makes each successful run replace the previous notification instead of adding
		// another.
		mNotificationManager.notify(13371337, mBuilder.build());
	}
}
