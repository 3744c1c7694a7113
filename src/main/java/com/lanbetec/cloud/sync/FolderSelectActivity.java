/*
 * Lets the user browse Drive folders, starting at the root, and create new ones inside the current
 * folder. Every onResume calls refreshView, which refuses while AutoSyncTask.isRunning, then runs
 * the Play services and account checks, shows a progress dialog and starts a DriveTask. In the
 * background the task optionally creates a folder, adds the current folder's parent as a ".."
 * entry and pages through the child folders. Back on the UI thread it binds the result to a
 * DriveFolderAdapter and cancels the dialog. folderId is the shared state between the activity,
 * the task and the public accessors.
 */
package com.lanbetec.cloud.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetec.cloud.sync.adapter.DriveFolderAdapter;
import com.lanbetec.cloud.sync.task.AutoSyncTask;
import com.lanbetec.cloud.sync.task.DriveAsyncTask;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** An activity for choosing a Drive folder. */
public class FolderSelectActivity extends DriveActivity {

  /**
   * headerView is the list's title row, folderId the current Drive folder ("root" for the top
   * level), and dialog the progress dialog that the finishing task cancels.
   */
  private TextView headerView;
  private String folderId;
  private ProgressDialog dialog;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Replaces the layout that DriveActivity.onCreate set, after the base class has built the
    // credential and Drive client.
    setContentView(R.layout.activity_merge);

    ListView listView = (ListView) findViewById(R.id.drive_folders);
    headerView = new TextView(this);
    headerView.setPadding(0, 0, 0, 5);
    headerView.setTextAppearance(getApplicationContext(),
        R.style.boldText);
    listView.addHeaderView(headerView);

    headerView.setText(R.string.title_activity_merge_grid);

    // "root" is the Drive alias for the top-level folder; it is used in the query and tested by
    // isRootFolder. It is set only here, so a newly created activity starts at the top level
    // again.
    this.folderId = "root";

  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_folder_select, menu);
    return true;

  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean selected;
    switch (item.getItemId()) {
      
      case (R.id.menu_new_folder):
        selected = true;
        showNewFolderDialog();
        break;
      default:
        selected = super.onOptionsItemSelected(item);
    }
    return selected;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Also runs after the account picker or Play services dialog closes, so the folder list loads
    // once the checks pass.
    refreshView();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without an account there are no Drive folders to show, so a cancelled account picker ends
    // the activity instead of being opened again by onResume.
    if (requestCode == REQUEST_ACCOUNT_PICKER && credential.getSelectedAccountName() == null) {
      finish();
    }
  }

  public void refreshView() {
    // The alert's OK button finishes the activity, so no folder can be chosen while an auto sync
    // runs.
    if (AutoSyncTask.isRunning) {
      showAutoSyncAlert(this, "Auto Sync Task Running", "An auto sync task is currently running.  You can't select a new upload folder until the auto sync task is complete.");
    } else if (checkGooglePlayServicesAvailable()) {
      if (haveGooglePlayServices()) {
        this.dialog = ProgressDialog.show(this, "", "Loading Folders...", true);
        new DriveTask(this, this.folderId, null).execute();
      }
    }
  }

  public void showNewFolderDialog() {
    final EditText folderName = new EditText(this);
    folderName.setHint("New Folder");
    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setTitle("Create New Folder").setView(folderName)
        .setPositiveButton("Create", new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int whichButton) {
            String newFolderName = folderName.getText().toString();
            // Only an empty name falls back to "New Folder"; names made of spaces are used as
            // typed.
            if (newFolderName.equals("")) {
              newFolderName = "New Folder";
            }
            createFolder(newFolderName);
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int whichButton) {
            dialog.dismiss();
          }
        }).show();
  }

  public void createFolder(final String folderName) {
    // Creation and listing run in one task, so the refreshed list already includes the new folder.
    this.dialog = ProgressDialog.show(this, "", "Loading Folders...", true);
    new DriveTask(this, this.folderId, folderName).execute();
  }

  private class DriveTask extends DriveAsyncTask {

    /**
     * Filled in doInBackground and read by onPostExecute; a task instance lists a single folder
     * once.
     */
    final List<File> fileList = new ArrayList<File>();
    DriveActivity activity;
    String folderId;
    String newFolderName;
    com.lanbetec.cloud.sync.utils.DriveUtils driveUtils;

    DriveTask(final DriveActivity activity, final String folderId, final String newFolderName) {
      super(activity);
      this.activity = activity;
      this.folderId = folderId;
      this.newFolderName = newFolderName;
      this.driveUtils = new com.lanbetec.cloud.sync.utils.DriveUtils(activity);
    }

    @Override
    protected void doInBackground() throws IOException {
      if (this.newFolderName != null) {
        // At the top level null is passed to createDriveFolder instead of the "root" alias.
        if (this.folderId.equals("root")) {
          driveUtils.createDriveFolder(this.newFolderName, null);
        } else {
          driveUtils.createDriveFolder(this.newFolderName, this.folderId);
        }
      }
      // For a non-root folder the first parent is fetched and retitled ".." so it appears first in
      // the list; setTitle only changes the local object, not the folder on Drive. A folder with
      // no parents gets no ".." entry.
      if (!this.folderId.equals("root")) {
        com.google.api.services.drive.Drive.Files.Get getFolder =
            drive.files().get(folderId);
        File folder = getFolder.execute();
        if (folder.getParents().size() > 0) {
          ParentReference parentRef = folder.getParents().get(0);
          com.google.api.services.drive.Drive.Files.Get getParent =
              drive.files().get(parentRef.getId());
          File parent = getParent.execute();
          parent.setTitle("..");
          fileList.add(parent);
        }
      }
      // For folderId "abc" the query reads: (mimeType='application/vnd.google-apps.folder') and
      // ('abc' in parents) and (trashed = false), so only non-trashed direct child folders are
      // returned.
      String q =
          "(mimeType='application/vnd.google-apps.folder')" + " and ('" + this.folderId
              + "' in parents)" + " and (trashed = false)";
      com.google.api.services.drive.Drive.Files.List listRequest =
          drive.files().list().setQ(q);
      // Each page's token is fed into the next request; the loop ends once the token is null or
      // empty.
      do {
        FileList files = listRequest.execute();
        fileList.addAll(files.getItems());
        listRequest.setPageToken(files.getNextPageToken());
      } while ((listRequest.getPageToken() != null) && (listRequest.getPageToken().length() > 0));
    }

    @Override
    protected final void onPostExecute(final Boolean success) {
      super.onPostExecute(success);
      // The adapter is built whatever success holds, so a failed task shows whatever entries were
      // collected before the error.
      DriveFolderAdapter driveAdapt =
          new DriveFolderAdapter(activity.getBaseContext(), fileList, FolderSelectActivity.this);
      ListView listView = (ListView) activity.findViewById(R.id.drive_folders);
      listView.setAdapter(driveAdapt);
      // Any exception from cancelling the dialog is ignored so the list stays bound.
      try {
        FolderSelectActivity.this.dialog.cancel();
      } catch (Exception e) {
        // do nothing
      }
    }
  }
  
  /**
   * Only the literal alias "root" counts as the top level; an actual folder ID of the root folder
   * returns false.
   */
  public boolean isRootFolder() {
    if (this.folderId.equals("root")) {
      return true;
    } else {
      return false;
    }
  }
  
  public String getFolderId() {
    return this.folderId;
  }
  
  /**
   * Changing the folder does not reload the list; refreshView must be called to show the new
   * folder's children.
   */
  public void setFolderId(String folderId) {
    this.folderId = folderId;
  }

  /**
   * OK dismisses the alert and finishes the given activity; showing through runOnUiThread lets
   * this run from any thread.
   */
  private void showAutoSyncAlert(final Activity activity, String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

      public void onClick(final DialogInterface dialog, final int id) {
        dialog.dismiss();
        activity.finish();
      }
    });
    final AlertDialog alert = builder.create();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        alert.show();
      }
    });

  }
}
