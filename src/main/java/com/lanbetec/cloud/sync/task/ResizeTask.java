/*
 * Resizes local photos that were synced earlier and are larger than 500 KB, then passes a summary
 * message to MainActivity.completeResize. It reads the synced-files map and tries each key as a
 * local path, keeping only files that exist and have an allowed image type. Successes and
 * IOException failures are counted; any other exception ends the run with its message and a false
 * result.
 */
package com.lanbetec.cloud.sync.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ResizeTask extends AsyncTask<Void, Void, Boolean>{
	private final HttpTransport transport = AndroidHttp
			.newCompatibleTransport();
	private final JsonFactory jsonFactory = new GsonFactory();
	protected Drive drive;
	private GoogleAccountCredential credential;

	private String errorMessage = null;
	MainActivity activity;
	private SharedPreferences appSettings;
	public ResizeTask(MainActivity activity){
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void...params) {
		try{
			
			int successFiles = 0;
			int failedFiles =0;
			Map<String, String> uploadedFiles = Utils
					.deserializeSyncedFiles(Utils.SYNCED_FILES, activity);
			
			// With no synced-files record there is nothing to resize, so the result is false and
			// errorMessage stays null.
			if (uploadedFiles == null) {
				return false;
			}
			
			
			if (!isCancelled()) {
				File image;
				for (String photo: uploadedFiles.keySet()) {
					image = new File(photo);
					// The size threshold is 500 * 1024 = 512000 bytes.
					if (image.exists() && ImageUtils.isAllowableImageFileType(
							photo, true, true) && (image.length() > 500 * 1024)) {
						try {
							// A false return from resizePhoto counts as neither a success nor a
							// failure.
							if(ImageUtils.resizePhoto(photo, this.activity.getBaseContext())){
								successFiles++;
							}
						} catch (IOException e) {
							failedFiles ++;
						}
						
					}
				} 
			}
			
			// The message is built on success too. For example, 3 resized and 1 failed gives "3
			// photos resized." followed by a blank line and the failure line.
			errorMessage = successFiles + " photos resized.";
			if(failedFiles>0){
				errorMessage+="\n\n"+failedFiles+" photos on the external SD card could not be resized.";
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return false;
		} 
		return true;

	}

	@Override
	protected final void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		activity.completeResize(result, errorMessage);
	}

	/**
	 * Reads a file's MD5 from its Drive metadata; a JSON error response gives null, while other
	 * IOExceptions propagate.
	 */
	private String getChecksum(String photoId) throws IOException {

		com.google.api.services.drive.model.File photo;
		Drive.Files.Get getPhoto = drive.files().get(photoId);

		try {
			photo = getPhoto.execute();
			return photo.getMd5Checksum();
		} catch (GoogleJsonResponseException e) {
			// No checksum when the file can't be fetched
		}
		return null;
	}

}
