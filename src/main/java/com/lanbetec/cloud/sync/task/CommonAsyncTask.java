/*
 * Runs a subclass's boolean doInBackground and returns its result. Google Play Services errors
 * open the availability dialog, and recoverable auth errors start the authorization request on the
 * activity. Any other exception is logged, fills errorMessage unless the subclass set one, and
 * gives false.
 */
package com.lanbetec.cloud.sync.task;

import android.os.AsyncTask;
import android.util.Log;

import com.lanbetec.cloud.sync.DriveActivity;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;

/**
 * Like DriveAsyncTask, for work that reports its own success; a failure keeps its message in
 * errorMessage.
 */
public abstract class CommonAsyncTask extends AsyncTask<Void, Void, Boolean> {

	protected final DriveActivity activity;
	protected String errorMessage;

	protected CommonAsyncTask(DriveActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Boolean doInBackground(Void... ignored) {
		try {
			return doInBackground();
		} catch (GooglePlayServicesAvailabilityIOException e) {
			activity.showGooglePlayServicesAvailabilityErrorDialog(e.getConnectionStatusCode());
		} catch (UserRecoverableAuthIOException e) {
			activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
		} catch (Exception e) {
			// A message the subclass set before throwing wins over the exception's own text.
			if (errorMessage == null) {
				errorMessage = e.getMessage();
			}
			Log.e("CommonAsyncTask", String.valueOf(e.getMessage()));
		}
		return false;
	}

	/**
	 * Success is whatever the subclass returns; a false return without an exception leaves
	 * errorMessage as the subclass set it.
	 */
	protected abstract boolean doInBackground() throws IOException, ClassNotFoundException;
}
