/*
 * Connects an activity to Google Drive and walks the user through the checks needed before Drive
 * calls can run. onCreate builds an OAuth2 credential for the Drive scopes, restores the saved
 * account name and builds the Drive client that subclasses reach through the drive field or
 * getDrive. Subclasses are expected to call checkGooglePlayServicesAvailable and then
 * haveGooglePlayServices before using Drive; either may start a dialog or the account picker. The
 * outcome of each returns through onActivityResult under one of the three request codes.
 */
package com.lanbetec.cloud.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.ArrayList;
import java.util.Collection;

/** An activity for uploading. */
public abstract class DriveActivity extends Activity {

  /**
   * Request codes passed to startActivityForResult or to the Play services error dialog and
   * matched in onActivityResult; subclasses that override onActivityResult compare against these
   * same values.
   */
  public static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
  public static final int REQUEST_AUTHORIZATION = 1;
  public static final int REQUEST_ACCOUNT_PICKER = 2;

  /**
   * Key under which the chosen account name is kept in the private "gcsPrefsFile" preferences;
   * onCreate reads it and the account-picker result writes it.
   */
  public static final String PREF_ACCOUNT_NAME = "accountName";

  /**
   * The transport and JSON factory are created per activity instance and handed to the Drive
   * client built in onCreate.
   */
  protected final HttpTransport transport = AndroidHttp.newCompatibleTransport();
  protected final JsonFactory jsonFactory = new GsonFactory();

  protected GoogleAccountCredential credential;

  protected Drive drive;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_upload);

    // Requests full Drive access plus read-only metadata; changing this list changes what the user
    // is asked to authorize.
    Collection<String> scopes = new ArrayList<String>();
    scopes.add(DriveScopes.DRIVE);
    scopes.add(DriveScopes.DRIVE_METADATA_READONLY);
    credential = GoogleAccountCredential.usingOAuth2(this, scopes);
    SharedPreferences appSettings =
        getSharedPreferences("gcsPrefsFile", Context.MODE_PRIVATE);
    // Null until an account has been picked once, which leaves the credential without an account
    // so haveGooglePlayServices will open the picker.
    String accountName = appSettings.getString(PREF_ACCOUNT_NAME, null);
    credential.setSelectedAccountName(accountName);

    // The root URL comes from the "driveRootUrl" key of the default preferences, not from
    // "gcsPrefsFile", and falls back to Drive.DEFAULT_ROOT_URL; the client is built once per
    // onCreate, so a changed URL only applies to a newly created activity.
    drive =
        new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
            .setRootUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("driveRootUrl", Drive.DEFAULT_ROOT_URL))
            .setApplicationName("GalleryDriveSync/1.5").build();

  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_GOOGLE_PLAY_SERVICES:
        // On success the flow moves on to the account check; otherwise availability is checked
        // again, which can show the error dialog once more.
        if (resultCode == Activity.RESULT_OK) {
          haveGooglePlayServices();
        } else {
          checkGooglePlayServicesAvailable();
        }
        break;
      case REQUEST_AUTHORIZATION:
        // A declined authorization ends the activity with RESULT_NOT_AUTHORISED and an empty
        // intent; callers must treat it as the cancel signal.
        if (resultCode != Activity.RESULT_OK) {
          Intent i = new Intent();
          setResult(MainActivity.RESULT_NOT_AUTHORISED,i);
          finish();
        }
        break;
      case REQUEST_ACCOUNT_PICKER:
        // A cancelled picker or one without an account-name extra leaves the credential and stored
        // preference untouched.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
          String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
          if (accountName != null) {
            credential.setSelectedAccountName(accountName);
            // commit writes synchronously, so the next onCreate reads the new account even if the
            // process ends soon after.
            SharedPreferences appSettings =
                getSharedPreferences("gcsPrefsFile", MODE_PRIVATE);
            SharedPreferences.Editor editor = appSettings.edit();
            editor.putString(PREF_ACCOUNT_NAME, accountName);
            editor.commit();
          }
        }
        break;
    }
  }

  protected boolean checkGooglePlayServicesAvailable() {
    final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    // Only recoverable errors show a dialog; any status other than success returns false.
    if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
      showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
      return false;
    }
    return connectionStatusCode == GooglePlayServicesUtil.SUCCESS;
  }

  public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
    // Posting to the UI thread lets this be called from a background thread; the dialog reports
    // back under REQUEST_GOOGLE_PLAY_SERVICES.
    runOnUiThread(new Runnable() {
      public void run() {
        Dialog dialog =
            GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, DriveActivity.this,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
      }
    });
  }

  /**
   * True means an account is already set and Drive calls can proceed; false means the picker was
   * started and its answer arrives in onActivityResult.
   */
  protected boolean haveGooglePlayServices() {
    // check if there is already an account selected
    if (credential.getSelectedAccountName() == null) {
      // ask user to choose account
      chooseAccount();
      return false;
    }
    return true;
  }

  private void chooseAccount() {
    startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
  }

  public Drive getDrive() {
    return this.drive;
  }

  
}
