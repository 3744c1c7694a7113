/*
 * Runs a subclass's void doInBackground in the background and reports true if it ends without
 * throwing. Google Play Services errors open the availability dialog, and recoverable auth errors
 * start the authorization request on the activity. Every other exception is logged and gives
 * false.
 */
package com.lanbetec.cloud.sync.task;

import android.os.AsyncTask;
import android.util.Log;

import com.lanbetec.cloud.sync.DriveActivity;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;

/**
 * Runs a subclass's Drive work in the background and hands Google's recoverable errors to the
 * activity; any other failure gives false.
 */
public abstract class DriveAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private final DriveActivity activity;

	protected DriveAsyncTask(DriveActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Boolean doInBackground(Void... ignored) {
		try {
			// Finishing without an exception is the only way to report success, because the
			// subclass method returns nothing.
			doInBackground();
			return true;
		} catch (GooglePlayServicesAvailabilityIOException e) {
			activity.showGooglePlayServicesAvailabilityErrorDialog(e.getConnectionStatusCode());
		} catch (UserRecoverableAuthIOException e) {
			activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
		} catch (Exception e) {
			// String.valueOf turns a null exception message into "null" before it is logged.
			Log.e("DriveAsyncTask", String.valueOf(e.getMessage()));
		}
		return false;
	}

	protected abstract void doInBackground() throws IOException, ClassNotFoundException;
}
