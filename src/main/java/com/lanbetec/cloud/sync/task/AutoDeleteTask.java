package com.lanbetec.cloud.sync.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.services.drive.model.Change;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deletes local copies of files that were deleted or trashed on Drive, reading the Drive change
 * feed from the last change id it processed.
 */
public class AutoDeleteTask extends AsyncTask<Void, Void, Boolean> {	
	
	public static final String LAST_CHANGE_ID = "lastChangeId";
	
	private Context context;
	private SharedPreferences generalPrefs;
	private SharedPreferences appSettings;
	private GDSCredential credential;
	private DriveUtils driveUtils;
	
	/**
	 * Set when work starts and cleared in onPostExecute; it is not set on the early-return paths.
	 */
	public static boolean isRunning = false;
	
	public AutoDeleteTask(Context context) {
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
		boolean isCharging = Utils.isConnected(context);
		boolean isAutosyncCharging = generalPrefs.getBoolean("autosyncCharging", false);
		// Stops early only when charging-only sync is enabled and the device is not charging.
		if(isAutosyncCharging && !isCharging) { // can return here, because do not need to run if not charging and only autosync during charging is set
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
		AutoDeleteTask.isRunning = true;
		boolean retVal = true;
		try {			
			// Previously uploaded files
			Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
			if(uploadedFiles == null) {
				// With no record of uploaded files there is nothing to match, so the stored change
				// id is left as it is.
				return false;
			}
			
			long lastChangeId = appSettings.getLong(AutoDeleteTask.LAST_CHANGE_ID, 0);
			List<Change> changes = null;
            // A stored id of 0 means no earlier run, so the whole change history is read;
            // otherwise reading resumes after the last id seen.
            if (lastChangeId == 0) { // first time run, or clear data used
            	changes = driveUtils.retrieveAllChanges(null);
            } else {
            	changes = driveUtils.retrieveAllChanges(lastChangeId + 1);
            }
            // get all the ids of the deleted drive files
            Set<String> driveFileIds = new HashSet<String>();
            for (Change change : changes) {            	
            	boolean trashed = false;
            	// getExplicitlyTrashed may be null, so it is checked before unboxing.
            	if(change.getFile() != null && change.getFile().getExplicitlyTrashed() != null && change.getFile().getExplicitlyTrashed()) {
            		trashed = true;
            	}
              // If the file has been deleted or trashed, add the id to a list
              if (change.getDeleted() || trashed) {
            	  driveFileIds.add(change.getFileId());
              }
              // The last change in the list becomes the new resume point; this assumes changes
              // come back in ascending id order.
              lastChangeId = change.getId();
            }
            // match the saved serialized changed, delete files that match
            List<String> deletedFiles = new ArrayList<String>();
            for(String filePath : uploadedFiles.keySet()) {
            	String fileId = uploadedFiles.get(filePath);
            	if(driveFileIds.contains(fileId)) {
            		deletedFiles.add(filePath);
            	}
            }
            // Deletion is done after the scan, not while iterating the key set, so the map is not
            // changed during iteration.
            for(String deletedFile : deletedFiles) {
            	ImageUtils.deleteFile(deletedFile, context);
            }
            // save last changeid when done
            SharedPreferences.Editor editor = appSettings.edit();
            // Saved only after every delete has run; an IOException before this point means the
            // same changes are read again next time.
            editor.putLong(AutoDeleteTask.LAST_CHANGE_ID, lastChangeId);
            editor.commit();
		} catch (IOException e) {
			retVal = false;
		} catch (ClassNotFoundException e) {
			retVal = false;
		}
		return retVal;
	}
	
	protected final void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		AutoDeleteTask.isRunning = false;
	}
}
