/*
 * Exercises FolderSelectActivity, the screen that lists Drive folders and picks the upload folder.
 * setUp builds a Drive tree. The current upload folder holds a Camera subfolder, whose id is
 * stored under the Camera key. A Holiday folder at root is the one to switch to. Tests browse and
 * create folders, then check Holiday and try each dialog answer: positive moves the subfolders,
 * neutral switches without moving them, and negative keeps the old folder. The last two tests
 * cover a cancelled account chooser and the block shown while AutoSyncTask.isRunning is set.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.lanbetec.cloud.sync.stubs.DriveServer;
import com.lanbetec.cloud.sync.task.AutoSyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FolderSelectTest {
    private Phone phone;
    private String oldFolder;
    private String cameraFolder;
    private String newFolder;

    @Before
    public void setUp() throws Exception {
        phone = new Phone().withAccount().withDrive();
        // The upload folder holds the app's subfolder "Camera"; "Holiday" is the one to move to.
        oldFolder = phone.withUploadFolder();
        // The upload folder id is kept both in the app prefs and in the synced map under the same
        // key; the tests check that both change together.
        phone.markSynced("Drive Sync Images", oldFolder);
        cameraFolder = phone.drive.insert("Camera", DriveServer.FOLDER, oldFolder, null);
        // The app remembers each local folder's Drive subfolder under the folder's name.
        phone.app().edit().putString("Camera", cameraFolder).commit();
        // Holiday sits at root beside the upload folder, so the root listing shows Backup and
        // Holiday.
        newFolder = phone.drive.insert("Holiday", DriveServer.FOLDER, "root", null);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /**
     * Reads the second cell of each row in the Drive folder list. It gives an empty list while no
     * adapter is set, so a poll during loading does not throw.
     */
    private static List<String> titles(FolderSelectActivity activity) {
        List<String> titles = new ArrayList<String>();
        if (((android.widget.ListView) activity.findViewById(R.id.drive_folders)).getAdapter() != null) {
            for (List<String> row : Phone.rows(activity, R.id.drive_folders)) {
                // After the checkbox, which shows no text.
                titles.add(row.get(1));
            }
        }
        return titles;
    }

    private static void awaitTitles(final FolderSelectActivity activity, final String... expected) throws Exception {
        // Folders load in the background, so this polls until the titles match exactly, order
        // included.
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return titles(activity).equals(Arrays.asList(expected));
            }
        });
    }

    @Test
    public void browsesDriveFoldersAndCreatesOne() throws Exception {
        FolderSelectActivity activity = Robolectric.buildActivity(FolderSelectActivity.class).setup().get();
        awaitTitles(activity, "Backup", "Holiday");

        // Row 0 at root is the upload folder. Opening it lists '..' first, and tapping '..'
        // returns to root.
        Phone.row(activity, R.id.drive_folders, 0).performClick();
        awaitTitles(activity, "..", "Camera");
        Phone.row(activity, R.id.drive_folders, 0).performClick();
        awaitTitles(activity, "Backup", "Holiday");

        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        // Accepting the new-folder dialog with its default name makes New Folder under the folder
        // shown, here root.
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        awaitTitles(activity, "Backup", "Holiday", "New Folder");
        assertEquals(Arrays.asList("root"), phone.drive.find("New Folder").get(0).parents);
    }

    private FolderSelectActivity checkHoliday() throws Exception {
        FolderSelectActivity activity = Robolectric.buildActivity(FolderSelectActivity.class).setup().get();
        awaitTitles(activity, "Backup", "Holiday");
        // Row 1 is Holiday; checking its box asks what to do with the existing upload folder.
        Phone.find(Phone.row(activity, R.id.drive_folders, 1), CheckBox.class).performClick();
        assertEquals("Select Upload Folder", Phone.title(Phone.latestAlert()));
        return activity;
    }

    @Test
    public void yesMovesTheSubfoldersToTheNewUploadFolder() throws Exception {
        final FolderSelectActivity activity = checkHoliday();
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The move runs in the background and the screen finishes when it is done, so the test
        // waits for that before reading Drive.
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Camera's only parent is now Holiday, and both stored copies of the upload folder id
        // point to it.
        assertEquals(Arrays.asList(newFolder), phone.drive.get(cameraFolder).parents);
        assertEquals(newFolder, phone.app().getString("Drive Sync Images", null));
        assertEquals(newFolder, phone.synced().get("Drive Sync Images"));
    }

    @Test
    public void noStartsFreshAndCancelKeepsTheOldFolder() throws Exception {
        checkHoliday();
        // The negative button leaves the upload folder as it was.
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(oldFolder, phone.app().getString("Drive Sync Images", null));

        checkHoliday();
        // The neutral button switches to Holiday without moving anything.
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(newFolder, phone.app().getString("Drive Sync Images", null));
        assertEquals(newFolder, phone.synced().get("Drive Sync Images"));
        // The old subfolder stays where it was and is forgotten, so a new one gets made.
        assertNull(phone.app().getString("Camera", null));
        assertEquals(Arrays.asList(oldFolder), phone.drive.get(cameraFolder).parents);

        // The next sync lands in the new upload folder.
        File photo = Phone.photo("DCIM/Camera", "a.jpg");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the row's sync button and confirming starts the upload, which Phone.upload then
        // carries out.
        Phone.find(Phone.row(main, R.id.gallery_folders, 0), Button.class).performClick();
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Phone.upload(main);
        assertEquals("Files uploaded: 1", Phone.message(Phone.latestAlert()));
        // The photo's parent is a fresh Camera subfolder, and that subfolder's parent is Holiday.
        String camera = phone.drive.get(phone.synced().get(photo.getPath())).parents.get(0);
        assertEquals(Arrays.asList(newFolder), phone.drive.get(camera).parents);
    }

    @Test
    public void cancellingTheAccountChooserLeavesTheScreen() {
        // Without an account the screen opens the account chooser at once; cancelling it finishes
        // the screen.
        phone.app().edit().remove("accountName").commit();
        FolderSelectActivity activity = Robolectric.buildActivity(FolderSelectActivity.class).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blockedWhileAnAutoSyncRuns() {
        // isRunning is a static flag, so finally resets it for the tests that run after this one
        // in the same JVM.
        AutoSyncTask.isRunning = true;
        try {
            FolderSelectActivity activity = Robolectric.buildActivity(FolderSelectActivity.class).setup().get();
            assertEquals("Auto Sync Task Running", Phone.title(Phone.latestAlert()));
            Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
        } finally {
            AutoSyncTask.isRunning = false;
        }
    }
}
