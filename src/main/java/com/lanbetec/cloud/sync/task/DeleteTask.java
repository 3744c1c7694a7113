package com.lanbetec.cloud.sync.task;

import android.content.Context;
import android.os.AsyncTask;

import com.lanbetec.cloud.sync.utils.DriveUtils;
import com.lanbetec.cloud.sync.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Deletes the Drive copy of a deleted local file and forgets its path. When Drive cannot be
 * reached the path waits in DELETED_FILES; built with a null path, the task retries every waiting
 * path.
 */
public class DeleteTask extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private String path;

	public DeleteTask(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	@Override
	protected Boolean doInBackground(Void... ignored) {
		try {
			DriveUtils driveUtils = new DriveUtils(context);
			Map<String, String> deletedFiles = Utils.deserializeSyncedFiles(Utils.DELETED_FILES, context);
			List<String> paths = new ArrayList<String>(deletedFiles.keySet());
			// A given path is handled on its own. A null path retries every path waiting in
			// DELETED_FILES.
			if (path != null) {
				paths.clear();
				paths.add(path);
			}
			boolean allDeleted = true;
			for (String src : paths) {
				// The store is read and written for each path, so every successful delete is saved
				// before the next one.
				Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
				String fileId = uploadedFiles.get(src);
				// A path that was never uploaded has no Drive copy to delete.
				if (fileId == null || driveUtils.deleteDriveFile(src)) {
					uploadedFiles.remove(src);
					Utils.serializeSyncedFiles(uploadedFiles, Utils.SYNCED_FILES, context);
					deletedFiles.remove(src);
				} else {
					// The path is kept with its Drive id so that a later run with a null path
					// retries it.
					deletedFiles.put(src, fileId);
					allDeleted = false;
				}
			}
			Utils.serializeSyncedFiles(deletedFiles, Utils.DELETED_FILES, context);
			// True only when every path was handled. An exception gives false and leaves
			// DELETED_FILES as it was last saved.
			return allDeleted;
		} catch (Exception e) {
			return false;
		}
	}
}
