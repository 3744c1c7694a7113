/*
 * Downloads image files from the user's Drive folder tree into local storage in the background,
 * skipping anything already paired with a local file. doInBackground checks the autoSync
 * preference, a selected account and, when wifiOnly is on, a Wi-Fi connection; it then picks a
 * download root and calls the recursive downloadPhotos, and posts a notification if the count is
 * positive. downloadPhotos reads and rewrites the serialized map from local path to Drive file id
 * that AutoDeleteTask also reads, so each downloaded file stays linked to its Drive id. The static
 * isRunning flag is raised once the checks pass and cleared in onPostExecute.
 */
package com.lanbetec.cloud.sync.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.R;
import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AutoDownloadTask extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private SharedPreferences generalPrefs;
	private GDSCredential credential;
	private DriveUtils driveUtils;

	private static final String DOWNLOAD_PATH = "/DCIM/Drive Download/";
	
	/**
	 * Static, so it reflects the latest instance; onPostExecute clears it even after an early
	 * false return.
	 */
	public static boolean isRunning = false;
	
	protected Drive drive;

	public AutoDownloadTask(Context context) {
		this.context = context;
		this.generalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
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
		boolean wifiOnly = generalPrefs.getBoolean("wifiOnly", true);
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Devices without Wi-Fi hardware return no Wi-Fi NetworkInfo, which counts as disconnected.
		NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : NetworkInfo.State.DISCONNECTED;
		boolean hasWifi = false;
		if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
			hasWifi = true;
		}
		if(wifiOnly && !hasWifi) {
			return false;
		}
		AutoDownloadTask.isRunning = true;
		boolean retVal = true;
		int downloadCount = 0;
		// Read before the try so the notification decision still works if the download throws.
		boolean disableNotification = generalPrefs.getBoolean("disableNotification", false);
		try {
			String rootFolderId = driveUtils.getRootFolderId();
			boolean useSDCardDownload = generalPrefs.getBoolean("useSDCardDownload", false);
			// If this environment variable is unset, or the preference is off, the primary
			// external storage is used; for example a value X gives the root "X/DCIM/Drive
			// Download/".
			String externalPath = System.getenv("SECONDARY_STORAGE");
			String downloadPath;
			if(useSDCardDownload && externalPath != null) {
				downloadPath = externalPath + DOWNLOAD_PATH;
			} else {
				downloadPath = Environment.getExternalStorageDirectory() + DOWNLOAD_PATH;
			}
			// If getRootFolderId throws, downloadCount stays 0, so no notification is shown and
			// the result is false.
			downloadCount = downloadPhotos(rootFolderId, downloadPath);
		} catch (Exception e) {
			retVal = false;
		}
		// if download count is zero, then no files were downloaded. So no point in displaying a notification
		if(downloadCount > 0 && !disableNotification) {
			createSuccessNotification(downloadCount);
		}
		return retVal;
	}

	/**
	 * The text is singular for exactly one photo; any larger count uses the plural form.
	 */
	private void createSuccessNotification(int downloadCount) {
		String title = "Auto Sync Successful";
		String text = "1 photo downloaded";
		if(downloadCount > 1) {
			text = downloadCount + " photos downloaded.";
		}
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.notification_icon);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notification_icon_small)
		.setLargeIcon(largeIcon)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(pendingIntent).setAutoCancel(true);
		// mId allows you to update the notification later on.
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means each new notification replaces the previous one instead of stacking.
		int mId = 13371337;
		mNotificationManager.notify(mId, mBuilder.build());
	}
	
	private void createFailureNotification(String text) {
		String title = "Auto Download Failed";
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.notification_icon);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notification_icon_small)
		.setLargeIcon(largeIcon)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(pendingIntent).setAutoCancel(true);
		// mId allows you to update the notification later on.
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int mId = 13371337;
		mNotificationManager.notify(mId, mBuilder.build());
	}
	
	/**
	 * Returns the number of files written at this level plus all accepted subfolder levels.
	 * Exceptions are caught inside, so a failure ends this level early but keeps the count
	 * gathered so far.
	 */
	private int downloadPhotos(String folderId, String downloadFolder) throws Exception {
		int downloadCount = 0;
		Map<String, String> uploadedFiles = null;
		try {
			boolean useUploadFolders = true;
			List<File> driveFiles = driveUtils.getDriveFiles(folderId);
				
			List<String> downloadedPhotos = new ArrayList<String>();
			// Previously uploaded files
			uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);			
			
			// The last listed Drive file is looked up in the map by id. If it was uploaded from a
			// local path, that path's parent becomes the target, so downloads go back beside the
			// originals. For example, an entry "/sdcard/DCIM/Camera/a.jpg" gives
			// "/sdcard/DCIM/Camera/".
			if(useUploadFolders && driveFiles.size() > 0) { // only lookup folder if there are files to download
				File lastFile = driveFiles.get(driveFiles.size() - 1);
				// retrieve a file from the drive folder, and look up the image path from the serialized file, retrieve the parent folder
				String lastFileId = lastFile.getId();
				String lastFileFolder = null;
				for(String key: uploadedFiles.keySet()) {
					if(uploadedFiles.get(key).equals(lastFileId)) {
						java.io.File existingFile = new java.io.File(key);
						lastFileFolder = existingFile.getParent() + "/";
						break;
					}
				}
				// A folder that already lies inside the download area is not taken over, so the
				// computed folder stays in use.
				if(lastFileFolder != null && !lastFileFolder.contains(DOWNLOAD_PATH)) {
					downloadFolder = lastFileFolder;
				}
			}
			
			List<File> filesToDownload = new ArrayList<File>();
			for(File file : driveFiles) {
				// Titles that resolve outside downloadFolder, such as one containing "../", are
				// skipped.
				if(!isInFolder(downloadFolder, file.getTitle())) {
					continue;
				}
				// A file is queued only if its id is unknown and no local file of the same name
				// exists. An existing local file is recorded under its absolute path, so it is
				// skipped on later runs and can be matched by delete sync.
				boolean containsValue = uploadedFiles.values().contains(file.getId());
				java.io.File downloadFile = new java.io.File(downloadFolder + file.getTitle());
				if(!containsValue && !downloadFile.exists()) {
					filesToDownload.add(file);
				} else {
					if(downloadFile.exists()) {
						uploadedFiles.put(downloadFile.getAbsolutePath(), file.getId());
					}
				}
			}
			
			java.io.File downloadFolderFile = new java.io.File(downloadFolder);
			// The directory is created only when something will be written into it.
			if(!downloadFolderFile.exists() && filesToDownload.size() > 0) {
				downloadFolderFile.mkdirs();
			}
			for(File file : filesToDownload) { // download the files which are new
				java.io.File downloadFile = new java.io.File(downloadFolder + file.getTitle());				
				InputStream is = driveUtils.downloadFile(file);				
				// A null stream is skipped and not counted.
				if(is != null) {
					OutputStream os = new FileOutputStream(downloadFile);
					try {
						byte[] bytes = new byte[1024];
						int read;
						while ((read = is.read(bytes)) != -1) {
							os.write(bytes, 0, read);
						}
					} finally {
						is.close();
						os.close();
					}
					// The file is recorded only after the full copy, so a failed copy leaves no
					// map entry.
					uploadedFiles.put(downloadFile.getAbsolutePath(), file.getId());
					downloadedPhotos.add(downloadFile.getAbsolutePath());
					downloadCount++;
					ImageUtils.resizePhoto(downloadFile.getAbsolutePath(), context);
				}
			}
			String[] appArray = downloadedPhotos.toArray(new String[downloadedPhotos.size()]);
			// Makes the new files visible to media apps; an empty array is passed when nothing was
			// downloaded.
			MediaScannerConnection.scanFile(context, appArray, null, null);
			
			// Saved before recursing, because each child call reads the map again from storage and
			// must see the entries added here.
			Utils.serializeSyncedFiles(uploadedFiles, Utils.SYNCED_FILES, context);
			
			List<File> childFolders = driveUtils.getDriveFolders(folderId);
			// Drive subfolders are mirrored as local subdirectories; a folder "Trip" under D is
			// downloaded into "D/Trip/".
			boolean createDownloadSubFolders = true;
			for(File folder : childFolders) {
				if(createDownloadSubFolders) {
					// The same containment check guards folder titles before they become path
					// parts.
					if(!isInFolder(downloadFolder, folder.getTitle())) {
						continue;
					}
					downloadCount += downloadPhotos(folder.getId(), downloadFolder+folder.getTitle() + "/");
				} else {
					downloadCount += downloadPhotos(folder.getId(), downloadFolder);
				}
			}
		} catch (Exception e) {
			// Keeps whatever was recorded before the failure; errors from this save are ignored.
			try {
				Utils.serializeSyncedFiles(uploadedFiles, Utils.SYNCED_FILES, context);
			} catch (Exception e1) {} // ignore errors trying to serialize
		}
		return downloadCount;
	}
	
	protected final void onPostExecute(Boolean result) {
		super.onPostExecute(result);	
		AutoDownloadTask.isRunning = false;		
	}
	
	/**
	 * Compares canonical paths: with folder "/a/b/" and name "../c", target "/a/c" does not start
	 * with "/a/b/", so the result is false. A null name or an IOException also gives false.
	 */
	private static boolean isInFolder(String folder, String name) {
		if(name == null) {
			return false;
		}
		try {
			String base = new java.io.File(folder).getCanonicalPath();
			String target = new java.io.File(folder + name).getCanonicalPath();
			// The separator is added so a sibling such as "/a/bc" does not pass for base "/a/b".
			return target.startsWith(base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/*******************************************************
	 * Begin External Storage Path Code
	 *******************************************************/

	/*
	 * This is a hack to get the secondary storage location on the android
	 * device, it is not fool proof.
	 */
	private String getExternalSDPath() {
		java.io.File fstab = new java.io.File("/system/etc/vold.fstab");
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(fstab);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		String s = null;
		String path = null;
		if (fr != null) {
			try {
				br = new BufferedReader(fr);
				try {
					s = br.readLine();
					while (s != null) {
						if (s.startsWith("dev_mount")) {
							path = s.split("\\s")[2];
							Environment.getExternalStorageDirectory()
									.getAbsolutePath().equals(path);
						}

						s = br.readLine();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} finally {
				try {
					if (fr != null)
						fr.close();
					if (br != null)
						br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return path;
	}

}
