/*
 * Restores previously synced media from Google Drive back to local storage on a background thread.
 * doInBackground reads the map from local path to Drive id that Utils serialized, and fetches each
 * id through DriveUtils. It streams each file's content back to its original path, then asks the
 * media scanner to index the files it wrote. onPostExecute then passes the outcome and the last
 * stored error message to MainActivity.completeRestore on the UI thread.
 */
package com.lanbetec.cloud.sync.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RestoreTask extends AsyncTask<Void, Void, Boolean> {
	protected Drive drive;
	private GDSCredential credential;
	private MainActivity activity;
	private SharedPreferences generalPrefs;
	private DriveUtils driveUtils;
	/**
	 * Holds the message of the last IOException or ClassNotFoundException caught during the
	 * restore, and stays null when none occurred.
	 */
	private String errorMessage;
	
	public RestoreTask(MainActivity activity) {
		this.activity = activity;
		generalPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		this.driveUtils = new DriveUtils(activity);
		// The credential comes from the same DriveUtils that makes the Drive calls, so the account
		// check below tests the account that client will use.
		this.credential = driveUtils.getGdsCredential();
	}

	@Override
	protected final Boolean doInBackground(Void... ignored) {
		boolean result;
		// Without a selected account no Drive request can be authorized, so the task fails without
		// touching the network.
		if(credential.getSelectedAccount() == null) {
			result = false;
		} else {
			// The preference defaults to true, so a restore needs Wi-Fi unless the user has
			// switched this off.
			boolean wifiOnly = generalPrefs.getBoolean("wifiOnly", true);
			ConnectivityManager conMan = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    // Devices without Wi-Fi hardware return no Wi-Fi NetworkInfo, which counts as disconnected.
		    NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : NetworkInfo.State.DISCONNECTED;
		    boolean hasWifi = false;
		    // CONNECTING counts as Wi-Fi, so a restore started while Wi-Fi is still coming up is
		    // not refused.
		    if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
		        hasWifi = true;
		    }
		    
			if (wifiOnly && !hasWifi) {
	    		result = false;
	    	} else {
	    		result = true;
	    		try {
	    			Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, activity);
	    			// A null map means nothing is recorded as synced, and the task returns false
	    			// at once.
	    			if(uploadedFiles == null) {
	    				return false;
	    			}
	    			List<String> restoredPhotos = new ArrayList<String>();
	    			for (String key: uploadedFiles.keySet()){
	    				File file = new File(key);
	    				// Local files of at least 1,000,000 bytes are left alone, and only missing
	    				// or smaller files are restored; e.g. a 400,000-byte file is overwritten
	    				// with its Drive copy.
	    				if(file.exists() && file.length() >= 1000000L) {
	    					continue;
	    				}
	    				
		    			com.google.api.services.drive.model.File driveFile = null;
		    			try {
		    				// getDriveFile(String) yields null for a 404, and any other error is
		    				// caught here, so one bad id only skips its own file.
		    				driveFile = driveUtils.getDriveFile(uploadedFiles.get(key));
		    			} catch (Exception e) {
		    				//continue anyway to the next one
		    			}
    		        	// getExplicitlyTrashed returns a Boolean, and null is treated as not
    		        	// trashed, so only files explicitly marked as trashed are skipped.
    		        	if (driveFile != null && (driveFile.getExplicitlyTrashed() == null || driveFile.getExplicitlyTrashed() != true)) {
    		        		InputStream input = driveUtils.downloadFile(driveFile); 
    		        		if (input != null) {
    		        			File downloadFile = new File(key);
    		        			// Missing parent directories are recreated so the write below
    		        			// works even when the whole album folder was deleted.
    		        			if (!downloadFile.getParentFile().exists()) {
    		        				downloadFile.getParentFile().mkdirs();
    		        			}
    		        			OutputStream os = null;
    		        			try {
	    		        			String secondary_sd = System.getenv("SECONDARY_STORAGE");
	    		        			boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	    		        			// On Lollipop and later, paths under the SECONDARY_STORAGE
	    		        			// mount are written through a DocumentFile Uri from
	    		        			// ImageUtils; if no DocumentFile is found, os stays null and
	    		        			// the file is skipped without an error.
	    		        			if (lollipop == true && secondary_sd != null && key.startsWith(secondary_sd)) {
			    						// writing to secondary sd, use lollipop api to get the outputstream
		    		            		DocumentFile docFile = ImageUtils.getDocumentFile(file, false, activity.getBaseContext());
	                                    if (docFile != null) {
	                                        os = activity.getContentResolver().openOutputStream(docFile.getUri());
	                                    }
			    					} else {
			    						os = new FileOutputStream(file);
			    					}
	    		        			if(os != null) {
			    	        			byte[] bytes = new byte[1024];
		
			    		                int read = 0;
			    		                // Copies in 1 KB blocks until read returns -1 at the end
			    		                // of the stream.
			    		                while ((read = input.read(bytes)) != -1) {
			    		                    os.write(bytes, 0, read);
			    		                }
		    		                
			    		                // A path is recorded only after its copy loop finishes, so
			    		                // the scanner is never given a file whose write threw.
			    		                restoredPhotos.add(key);
	    		        			}
    		        			} catch (IOException e) {
    		        				// A failed file is reported; the others are still restored and scanned.
    		        				errorMessage = e.getMessage();
    		        				result = false;
    		        			} finally {
    		        				// Both streams are closed whether or not the copy failed; os
    		        				// can be null when no writer was obtained.
    		        				input.close();
    		        				if (os != null) {
    		        					os.close();
    		        				}
    		        			}
    		        		}
    			        }
	    			}
	    			
	    			String[] appArray = restoredPhotos.toArray(new String[restoredPhotos.size()]);
	    			// With null MIME types the scanner infers types from the files, and an empty
	    			// array scans nothing.
	    			MediaScannerConnection.scanFile(activity, appArray, null, null);
		    	} catch (IOException e) {
		    		errorMessage = e.getMessage();
		    		result =  false;
		    	} catch (ClassNotFoundException e) {
		    		errorMessage = e.getMessage();
		    		result =  false;
				} 
	    	}
		}
		// The result stays true unless the network check failed or some write or map read threw;
		// files that were skipped do not change it.
		return result;
	}
	
	@Override
	protected final void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		activity.completeRestore(success, errorMessage);
	}
}
