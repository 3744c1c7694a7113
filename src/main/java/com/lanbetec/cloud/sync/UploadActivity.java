package com.lanbetec.cloud.sync;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanbetec.cloud.sync.task.FolderSyncTask;

import java.io.File;
import java.util.ArrayList;

/** An activity that uploads the files it is given into the Drive subfolder of their folder. */
public class UploadActivity extends DriveActivity {

  /** The one manual upload that may run at a time. */
  private static FolderSyncTask syncTask;

  /**
   * This list must be non-empty, because the Drive subfolder name comes from its first entry.
   */
  private ArrayList<String> imageUrls;
  private boolean allowResync;
  /**
   * Keeps onResume from starting a second upload when the activity resumes, for example after the
   * account picker closes.
   */
  private boolean started;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    imageUrls = getIntent().getStringArrayListExtra("imageUrls");
    allowResync = getIntent().getBooleanExtra("allowResync", false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The same checks as FolderSelectActivity; the upload starts once an account is selected.
    if (!started && checkGooglePlayServicesAvailable() && haveGooglePlayServices()) {
      started = true;
      // The subfolder on Drive is named after the local folder of the files.
      String subFolderName = new File(imageUrls.get(0)).getParentFile().getName();
      syncTask = new FolderSyncTask(this, (ProgressBar) findViewById(R.id.upload_progress),
          (TextView) findViewById(R.id.upload_text), (TextView) findViewById(R.id.upload_file_text),
          imageUrls, subFolderName);
      syncTask.execute();
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without an account there is nothing to upload with.
    if (requestCode == REQUEST_ACCOUNT_PICKER && credential.getSelectedAccountName() == null) {
      setResult(MainActivity.RESULT_NOT_AUTHORISED, new Intent());
      finish();
    }
  }

  /** Back cancels the upload; FolderSyncTask stops after the current file and reports result 4. */
  @Override
  public void onBackPressed() {
    // cancel(false) lets the current file finish. Back leaves only once no task is pending or
    // running.
    if (isSyncTaskActive()) {
      syncTask.cancel(false);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Because syncTask is static, this also reports an upload started by an earlier instance. It is
   * false before any upload starts.
   */
  public static boolean isSyncTaskActive() {
    return syncTask != null && syncTask.getStatus() != AsyncTask.Status.FINISHED;
  }

  public boolean isAllowResync() {
    return allowResync;
  }
}
