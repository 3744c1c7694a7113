/*
 * Uploads a list of local media files into a named subfolder under a Drive root folder and returns
 * the outcome to UploadActivity. doInBackground first resolves the root folder. It creates one
 * only when no root ID was ever stored, and ends the activity when a stored root can no longer be
 * found. It then goes through the files one by one: upload, verify by MD5, and record the local
 * path with its Drive ID in a map that is saved after each file. onPostExecute sets a success or
 * failure result carrying the file count and posts a notification unless notifications are
 * disabled.
 */
package com.lanbetec.cloud.sync.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.R;
import com.lanbetec.cloud.sync.UploadActivity;
import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FolderSyncTask extends CommonAsyncTask {
	public static final String ROOT_FOLDER_NAME = "Drive Sync Images";

	public ProgressBar progressBar;
	public TextView uploadText;
	public TextView uploadFileText;
	/**
	 * Must not be empty, since the constructor reads its first element.
	 */
	private List<String> photoList;
	private String subFolderName;

	private DriveUtils driveUtils;

	/**
	 * Counts files processed by the loop, including skipped ones and ones that failed checksum
	 * verification, and is reported as uploadCount.
	 */
	private int count;
	private GDSCredential credential;
	private SharedPreferences generalPrefs;
	/**
	 * Judged from the first file only; it chooses the wording of the final notification.
	 */
	private boolean isVideo;

	public FolderSyncTask(UploadActivity uploadActivity, ProgressBar progressBar, TextView valueTV, TextView currentFileTV,
			List<String> mediaFilePath, String subFolderName) {
		super(uploadActivity);
		this.progressBar = progressBar;
		this.uploadText = valueTV;
		this.uploadFileText = currentFileTV;
		this.photoList = mediaFilePath;
		this.subFolderName = subFolderName;
		this.count = 0;
		isVideo = ImageUtils.isVideoFileType(mediaFilePath.get(0));
		generalPrefs = PreferenceManager.getDefaultSharedPreferences(uploadActivity);
	}

	@Override
	protected boolean doInBackground() throws IOException, ClassNotFoundException {

		driveUtils = new DriveUtils(activity);
		credential = driveUtils.getGdsCredential();
		Map<String, String> uploadedFiles = null;
		List<String> deletedFiles = new ArrayList<String>();

		try {
			// Maps each local path to its Drive file ID; it may also hold the root folder's ID
			// under ROOT_FOLDER_NAME.
			uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, activity);

			if (uploadedFiles == null) {
				uploadedFiles = new HashMap<String, String>();
			}

			String rootFolderId = driveUtils.getRootFolderId();
			if (rootFolderId == null) {
				// Sentinel that means nothing is stored under the root folder key.
				String DEFAULT_VALUE = "-XXXXXX";
				SharedPreferences gcsPrefs = activity.getSharedPreferences("gcsPrefsFile",
						Context.MODE_PRIVATE);
				rootFolderId = gcsPrefs.getString(ROOT_FOLDER_NAME, DEFAULT_VALUE);
				// Falls back to the root ID kept in the synced-files map when the preferences hold
				// none.
				if (rootFolderId.equals(DEFAULT_VALUE) && uploadedFiles.get(ROOT_FOLDER_NAME) != null) {
					rootFolderId = uploadedFiles.get(ROOT_FOLDER_NAME);
				}
				// A stored ID that the Drive lookup could not resolve means the root folder was
				// removed; finishing here makes onPostExecute return early.
				if (!DEFAULT_VALUE.equals(rootFolderId)) {
					activity.setResult(MainActivity.RESULT_ROOT_FOLDER_DELETED);
					activity.finish();
					return false;
				} else {
					try {
						File rootFolder = driveUtils.createDriveFolder(ROOT_FOLDER_NAME, null);
						rootFolderId = rootFolder.getId();
					} catch (Exception e) {
						// Authorisation errors are rethrown with their message kept, and every
						// other failure ends with RESULT_ROOT_FOLDER_NOT_SELECTED.
						if (e instanceof UserRecoverableAuthIOException) {
							errorMessage = e.getMessage();
							throw e;
						}
						activity.setResult(MainActivity.RESULT_ROOT_FOLDER_NOT_SELECTED);
						activity.finish();
						return false;
					}
				}
			}

			String subFolderId = driveUtils.getSubFolderId(rootFolderId, subFolderName);
			if (!isCancelled()) {
				int i = 0;
				// Each file moves the bar two steps of iMax; with 10 files iMax is 5, with 3 files
				// it is 16.67 and with 80 files 0.625, and the bar ends at 100.
				float iMax = 100f / (photoList.size() * 2);
				final String initialCompletedText = "Completed " + count + "/" + photoList.size();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						uploadText.setText(initialCompletedText);
					}
				});
				long startTime = new Date().getTime();
				// Drops the cached token before the first request, so the loop starts with a fresh
				// one.
				credential.invalidateToken();
				for (String path : photoList) {

					File file;
					long now = new Date().getTime();
					// Refresh the access token every 45 minutes
					if ((now - startTime) > (1000 * 60 * 45)) {
						startTime = now;
						credential.invalidateToken();
					}
					// The index moves twice per file, once before the upload and once after it.
					// With 4 files iMax is 12.5, so file 1 sets the bar to 12 and then to 25.
					i++;
					progressBar.setProgress((int) (iMax * i));

					// count has not yet been incremented here, so the text shows how many files
					// were finished before this one.
					final String completedText = "Completed " + count + "/" + photoList.size();
					final String uploadingText = "Uploading: " + path;
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							uploadText.setText(completedText);
							uploadFileText.setText(uploadingText);
						}
					});
					UploadActivity uploadActivity = ((UploadActivity) activity);
					// Files already recorded are skipped unless the activity allows a resync.
					if (uploadedFiles.get(path) == null || uploadActivity.isAllowResync()) {
						file = driveUtils.getDriveFile(path, subFolderId);
						// A file with this path already in the subfolder is only recorded, not
						// uploaded again.
						if (file == null) {
							String mimeType = ImageUtils.getMimeType(path);
							File uploadedFile = driveUtils.uploadFile(false, path,
									subFolderId, mimeType, null, false);
							if (uploadedFile != null) {
								boolean deleteAfterUploadManual = generalPrefs.getBoolean(
										"deleteAfterUploadManual", false);
								String localChecksum = Utils.getMD5Checksum(path);
								File uploadedDriveFile = driveUtils.getDriveFile(uploadedFile
										.getId());
								// When the checksums differ, the uploaded copy is deleted and the
								// path stays unrecorded, so a later run tries again.
								if (localChecksum.equals(uploadedDriveFile.getMd5Checksum())) {
									uploadedFiles.put(path, uploadedFile.getId());
									if (deleteAfterUploadManual) {
										// Local deletion waits until the loop ends, so only
										// verified uploads are removed.
										deletedFiles.add(path);
									}
								} else {
									driveUtils.deleteDriveFile(uploadedDriveFile.getId());
								}
							}

						} else {
							uploadedFiles.put(path, file.getId());
						}
						// Saved after each file so that an interruption keeps the progress made so
						// far.
						Utils.serializeSyncedFiles(uploadedFiles, Utils.SYNCED_FILES, activity);
					}

					count++;
					i++;
					progressBar.setProgress((int) (iMax * i));
					// Cancellation is checked only between files, so the current upload always
					// finishes first.
					if (isCancelled()) {
						break;
					}
				}
			}

			// Reached only when no IOException escaped the loop, so a failed run deletes nothing
			// locally.
			if (deletedFiles.size() > 0) {
				for (String filePath : deletedFiles) {
					ImageUtils.deleteFile(filePath, activity);
				}
			}

		} catch (IOException e) {

			// Saves the map before rethrowing so that files already uploaded are not sent again
			// next time.
			Utils.serializeSyncedFiles(uploadedFiles, Utils.SYNCED_FILES, activity);

			errorMessage = e.getMessage();
			throw e;
		}

		// A cancelled run sets its own result and finishes the activity, then returns false.
		if (isCancelled()) {
			Intent intent = new Intent();
			intent.putExtra("uploadCount", count);
			activity.setResult(MainActivity.RESULT_UPLOAD_CANCELLED, intent);
			activity.finish();
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Results 5 and 6 were set in doInBackground, which also finished the activity.
		if (activity.isFinishing()) {
			return;
		}

		boolean disableNotification = PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("disableNotification", false);

		// result is true only when doInBackground ran to the end without cancellation.
		if (result) {
			Intent intent = new Intent();
			intent.putExtra("uploadCount", count);
			activity.setResult(MainActivity.RESULT_UPLOAD_SUCCESS, intent);
			if (!disableNotification) {
				createSuccessNotification(count);
			}
		} else {
			Intent intent = new Intent();
			intent.putExtra("uploadCount", count);
			intent.putExtra("errorMessage", errorMessage);
			activity.setResult(MainActivity.RESULT_UPLOAD_FAILURE, intent);
			if (!disableNotification) {
				createFailureNotification(count);
			}
		}

		activity.finish();
	}

	private void createSuccessNotification(int count) {
		int icon = R.drawable.notification_icon_small;
		CharSequence contentTitle = "Sync Successful";
		// Video gives "Video uploaded", more than one file gives "N photos uploaded.", and
		// otherwise this default stays.
		CharSequence contentText = "1 photo uploaded";
		if (isVideo) {
			contentText = "Video uploaded";
		} else if (count > 1) {
			contentText = count + " photos uploaded.";
		}

		Intent notificationIntent = new Intent(activity, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0,
				notificationIntent, 0);

		Bitmap remoteIcon = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.notification_icon);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				activity).setSmallIcon(icon).setLargeIcon(remoteIcon)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) activity
				.getSystemService(ns);

		int mId = 13371337;
		// Builds the notification and issues it.
		mNotificationManager.notify(mId, mBuilder.build());
	}

	private void createFailureNotification(int count) {
		int icon = R.drawable.notification_icon_small;
		CharSequence contentTitle = "Sync has stopped unexpectedly";
		CharSequence contentText = "1 Photo Uploaded";
		if (isVideo) {
			contentText = "Upload Failed";
		} else if (count != 1) {
			contentText = count + " photos uploaded.";
		}

		Intent notificationIntent = new Intent(activity, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0,
				notificationIntent, 0);

		Bitmap remoteIcon = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.notification_icon);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				activity).setSmallIcon(icon).setLargeIcon(remoteIcon)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) activity
				.getSystemService(ns);

		int mId = 13371337;
		// Builds the notification and issues it.
		mNotificationManager.notify(mId, mBuilder.build());
	}

}
