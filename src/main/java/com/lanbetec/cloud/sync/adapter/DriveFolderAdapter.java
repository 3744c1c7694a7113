/*
 * Lists Drive folders as rows with a checkbox, icon, title and last-modified date, so
 * FolderSelectActivity can pick an upload folder. The current upload folder id comes from
 * gcsPrefsFile, falling back to the synced-files map, with "-XXXX" meaning none. A row tap hands
 * that folder's id to the activity and refreshes it. A checkbox tap opens a dialog: Yes runs
 * ChangeFolderTask to move tracked subfolders in Drive and then save the new id, while No saves
 * the id and drops subfolder entries without touching Drive. getView remembers the current
 * folder's checkbox so the dialog can untick it and later restore it.
 */
package com.lanbetec.cloud.sync.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetec.cloud.sync.DriveActivity;
import com.lanbetec.cloud.sync.FolderSelectActivity;
import com.lanbetec.cloud.sync.R;
import com.lanbetec.cloud.sync.task.DriveAsyncTask;
import com.lanbetec.cloud.sync.utils.Utils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveFolderAdapter extends BaseAdapter {
    private Context context;
    private List<File> folders;
    private FolderSelectActivity parentActivity;
    private SharedPreferences settings;
    /**
     * Drive id of the upload folder, read from gcsPrefsFile with "-XXXX" meaning unset; it becomes
     * null when the fallback map has no entry, and the checkbox listener treats null like the
     * sentinel.
     */
    private String currentFolderId;
    /**
     * Checkbox of the row matching currentFolderId from the latest getView; it is unticked while
     * the dialog is open and re-ticked on Cancel.
     */
    private CheckBox currentCheckbox;
    /**
     * Shown when Yes starts ChangeFolderTask and cancelled in that task's onPostExecute.
     */
    private ProgressDialog progressDialog;

    public DriveFolderAdapter(Context context, List<File> folders, FolderSelectActivity activity) {
        this.context = context;
        this.folders = folders;
        this.parentActivity = activity;
        this.settings = activity.getSharedPreferences("gcsPrefsFile", Context.MODE_PRIVATE);

        Map<String, String> uploadedFiles = null;
        // Read failures are only printed; the map stays null and the fallback below is skipped.
        try {
            uploadedFiles = Utils.deserializeSyncedFiles(
                    Utils.SYNCED_FILES, activity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        currentFolderId = context.getSharedPreferences("gcsPrefsFile",
                Context.MODE_PRIVATE).getString("Drive Sync Images", "-XXXX");

        // Falls back to the synced-files entry only when the preferences hold the sentinel and the
        // map was read.
        if (currentFolderId.equals("-XXXX") && uploadedFiles != null) {
            currentFolderId = uploadedFiles.get("Drive Sync Images");
        }
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is built on every call and convertView is ignored, so currentCheckbox refers
        // to a box this method created.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(20, 5, 20, 5);
        File file = folders.get(position);

        // A null currentFolderId matches no row, so no box starts ticked.
        boolean currentFolder = file.getId().equals(currentFolderId);

        CheckBox checkbox = new CheckBox(context);
        checkbox.setChecked(currentFolder);
        // Only the rows set below take taps; the saved folder's box stays checked.
        checkbox.setClickable(false);
        checkbox.setPadding(10, 0, 0, 0);
        layout.addView(checkbox);

        Drawable d = context.getApplicationContext().getResources().getDrawable(R.drawable.folder_icon);

        ImageView folderIcon = new ImageView(context);
        folderIcon.setImageDrawable(d);
        layout.addView(folderIcon);

        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(15, 0, 5, 5);
        TextView folderName = new TextView(context);
        folderName.setText(file.getTitle());
        folderName.setTextAppearance(context, R.style.boldText);

        TextView lastModified = new TextView(context);
        // Rows titled .. and folders without a modified date leave the second label empty.
        if (file.getModifiedDate()!=null && !file.getTitle().equals("..")) {
            CharSequence date = DateFormat.format("MMM dd yyyy",
                            new Date(file.getModifiedDate().getValue()));
            lastModified.setText("Last Modified: " + date.toString());
        }
        lastModified.setTextAppearance(context, R.style.normalText);

        labels.addView(folderName);
        labels.addView(lastModified);
        layout.addView(labels);

        // The same tag map is set on the row and on its checkbox, so both listeners read folderId
        // and folderName from it.
        Map<String, String> tag = new HashMap<String, String>();
        tag.put("folderId", file.getId());
        tag.put("folderName", file.getTitle());
        layout.setTag(tag);
        layout.setOnClickListener(mFolderListener);

        checkbox.setTag(tag);

        // Case: It's neither the current folder nor the parent folder
        if (!currentFolder && !file.getTitle().equals("..")) {
            checkbox.setOnClickListener(mCheckboxListener);
        }
        // Case: It's the parent folder
        else if (file.getTitle().equals("..")) {
            // The .. row hides its box but keeps its space; a tap on the row itself still goes to
            // mFolderListener.
            checkbox.setVisibility(View.INVISIBLE);
        }
        // Case: It's the current folder
        else {
            // Remembered so that a later selection can untick it and Cancel can restore it.
            currentCheckbox = checkbox;
        }

        return layout;
    }

    /**
     * Opens a confirm dialog for the tapped folder; the previously current box is unticked first,
     * so only the new choice shows as ticked.
     */
    private View.OnClickListener mCheckboxListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final CheckBox checkbox = (CheckBox) v;
            if (currentCheckbox != null) {
                currentCheckbox.setChecked(false);
            }
            Map<String, String> tag = (Map<String, String>) v.getTag();
            final String folderId = tag.get("folderId");
            final String folderName = tag.get("folderName");

            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            StringBuffer msg = new StringBuffer();

            // An upload folder exists when the id is neither null nor the sentinel; only then is
            // the move question asked and the No button offered.
            boolean existingFolder = currentFolderId!=null && !currentFolderId.equals("-XXXX");

            if (existingFolder) {
                msg.append("Would you like to move the existing subfolders in the current upload folder to the new upload folder: '" + folderName + "'?");
                msg.append("\n\nIf you select 'No' then the existing subfolders will remain in their current location and new subfolders will be created.");
            } else {
                msg.append("Would you like to set the Google Drive folder '" + folderName);
                msg.append("' as your upload folder?");
            }



            builder.setTitle("Select Upload Folder");
            builder.setMessage(msg);
            // Yes moves tracked subfolders in the background; the progress dialog is kept in a
            // field so the task can cancel it.
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Begin Handle changing all of the folders
                    progressDialog = ProgressDialog.show(
                            parentActivity, "", "Moving upload subfolders. Please wait...", true);
                    ChangeFolderTask changeFolderTask = new ChangeFolderTask(parentActivity, folderId);
                    changeFolderTask.execute();
                    //End Handle changing all of the folders
                    dialog.dismiss();
                }
            });
            if (existingFolder) {
                builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No saves the new folder without moving anything in Drive; the screen is
                        // closed first, and the rest still runs inside this click handler.
                        SharedPreferences.Editor settingsEdit = settings.edit();
                        settingsEdit.putString("Drive Sync Images", folderId);
                        dialog.dismiss();
                        parentActivity.finish();
                        try {
                            Map<String, String> uploadedMap = Utils.deserializeSyncedFiles(
                                    Utils.SYNCED_FILES, parentActivity);
                            if (uploadedMap == null) {
                                uploadedMap = new HashMap<String, String>();
                            }
                            List<String> subfolders = new ArrayList<String>();
                            // Every preference key except the folder id and the account is taken
                            // as a subfolder name, so the keys Drive Sync Images, accountName and
                            // Camera yield only Camera, which is then removed from the
                            // synced-files map and from the preferences editor.
                            for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
                                String key = entry.getKey();
                                if (!key.equals("Drive Sync Images") && !key.equals("accountName")) {
                                    subfolders.add(key);
                                }
                            }
                            for (String sourceFolder : subfolders) {
                                uploadedMap.remove(sourceFolder);
                                settingsEdit.remove(sourceFolder);
                            }
                            // The synced-files map gets the same new folder id that was put into
                            // the preferences editor above.
                            uploadedMap.put("Drive Sync Images", folderId);
                            Utils.serializeSyncedFiles(uploadedMap, Utils.SYNCED_FILES, parentActivity);
                            // Committed only once the synced files hold the new id too, so both
                            // keep the same upload folder when reading or writing them fails.
                            settingsEdit.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Cancel restores the old selection and unticks the box that opened the dialog.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (currentCheckbox!=null) {
                        currentCheckbox.setChecked(true);
                    }

                    checkbox.setChecked(false);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * A row tap highlights the row, passes its folder id to the activity and has the activity
     * refresh.
     */
    private View.OnClickListener mFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map<String, String> tag = (Map<String, String>) v.getTag();
            String folderId = tag.get("folderId");
            LinearLayout ll = (LinearLayout) v;
            ll.setBackgroundColor(Color.parseColor("#33B5E5"));
            parentActivity.setFolderId(folderId);
            parentActivity.refreshView();
        }
    };

    /**
     * Background work for Yes: moves the subfolders tracked in preferences from the old upload
     * folder to the new one, then records the new id.
     */
    private class ChangeFolderTask extends DriveAsyncTask {

        String newFolderId;
        DriveActivity activity;

        ChangeFolderTask(DriveActivity activity, String newFolderId) {
            super(activity);
            this.activity = activity;
            this.newFolderId = newFolderId;
        }

        /**
         * Collects every page of subfolder results before any folder is moved.
         */
        final List<File> fileList = new ArrayList<File>();

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs whatever the result: closes the progress dialog and then the selection screen.
            DriveFolderAdapter.this.progressDialog.cancel();
            activity.finish();
        }

        @Override
        protected void doInBackground() throws IOException, ClassNotFoundException {
            Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(
                    Utils.SYNCED_FILES, activity);
            if (uploadedFiles==null) {
                uploadedFiles = new HashMap<String, String>();
            }

            // The old folder id comes from the synced-files map, not from preferences; without it
            // no Drive calls are made and only the new id is saved.
            String driveSyncFolderId = uploadedFiles.get("Drive Sync Images");

            if (driveSyncFolderId != null) {
                // Get the folder list (paginated)
                String q = "(mimeType='application/vnd.google-apps.folder') and ('"
                        + driveSyncFolderId + "' in parents) and (trashed = false)";
                Drive.Files.List request = activity.getDrive().files().list()
                        .setQ(q);

                // We'll put the List request into an ArrayList
                do {
                    FileList subFolders = request.execute();
                    fileList.addAll(subFolders.getItems());
                    request.setPageToken(subFolders.getNextPageToken());
                } while (request.getPageToken() != null && request.getPageToken().length() > 0);

                for (File file : fileList) {
                    SharedPreferences settings = DriveFolderAdapter.this.context.getSharedPreferences("gcsPrefsFile",
                            Context.MODE_PRIVATE);
                    // A folder moves only if gcsPrefsFile maps its title to exactly this id, so
                    // same-named or untracked folders stay where they are.
                    String folderId = settings.getString(file.getTitle(), null);
                    if (folderId != null && file.getId().equals(folderId)) {

                        ParentReference oldDriveSyncFolder = null;
                        List<ParentReference> parentList = file.getParents();

                        // Only the reference to the old upload folder is swapped; any other
                        // parents the folder has are kept.
                        for (ParentReference parent : parentList) {
                            if (parent.getId().equals(driveSyncFolderId)) {
                                oldDriveSyncFolder = parent;
                            }
                        }
                        if (oldDriveSyncFolder != null) {
                            parentList.remove(oldDriveSyncFolder);
                        }
                        ParentReference newDriveSyncFolder = new ParentReference();
                        newDriveSyncFolder.setId(newFolderId);
                        parentList.add(newDriveSyncFolder);
                        file.setParents(parentList);
                        // update sends the file with its edited parent list, one request for each
                        // tracked folder.
                        activity.getDrive().files().update(file.getId(), file)
                                .execute();
                    }
                }
            }
            // Saved only after all moves; a Drive call that throws leaves doInBackground before
            // this point, so the stored id stays the old one.
            SharedPreferences.Editor settingsEdit = DriveFolderAdapter.this.settings.edit();
            settingsEdit.putString("Drive Sync Images", newFolderId);
            settingsEdit.commit();

            // update uploaded-files with the driveSyncFolder
            uploadedFiles.put("Drive Sync Images", newFolderId);
            Utils.serializeSyncedFiles(uploadedFiles, Utils.SYNCED_FILES,
                    activity);
        }
    }
}
