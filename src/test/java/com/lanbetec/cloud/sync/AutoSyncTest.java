/*
 * Runs the background auto-sync path from start to finish under Robolectric. Each test gets a
 * Phone with an account, a Drive and an upload folder, and has the autoSync preference on. The
 * test then starts AutoSyncService directly and drains the tasks it queued. Assertions read the
 * Drive server's files and the phone's synced map, which goes from a local path to a Drive id.
 * They check four behaviours: uploads into per-folder subfolders, the Wi-Fi-only refusal,
 * downloads of new Drive photos, and local deletion of files removed or trashed on Drive. The last
 * test covers the rules for checking a folder's box on the main screen.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CheckBox;

import com.lanbetec.cloud.sync.stubs.DriveServer;
import com.lanbetec.cloud.sync.task.AutoDeleteTask;
import com.lanbetec.cloud.sync.task.AutoSyncService;
import com.lanbetec.cloud.sync.utils.DriveUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {
    private Phone phone;
    /**
     * Drive id returned by withUploadFolder; the subfolders the service creates must have this id
     * as their parent.
     */
    private String folder;

    @Before
    public void setUp() throws Exception {
        phone = new Phone().withAccount().withDrive();
        folder = phone.withUploadFolder();
        // Auto sync is switched on for every test here, so each runService call acts on the
        // enabled path.
        phone.prefs().edit().putBoolean("autoSync", true).commit();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** The alarm starts the service, which runs its tasks. */
    private static void runService() throws Exception {
        // Starts the service with start id 1 in place of the alarm. drainTasks then runs the work
        // the service queued, so assertions after runService see finished results.
        Robolectric.buildService(AutoSyncService.class).create().startCommand(0, 1);
        Phone.drainTasks();
    }

    @Test
    public void checkedFoldersAreUploadedAndReportedOnce() throws Exception {
        // Two photos in Camera and one in another folder; only the Camera folder gets checked
        // below, so c.jpg must stay unsynced.
        File a = Phone.photo("DCIM/Camera", "a.jpg");
        File b = Phone.photo("DCIM/Camera", "b.jpg");
        File other = Phone.photo("Pictures/Other", "c.jpg");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 0 is the Camera folder here. Clicking its checkbox stores true under the folder's
        // path in autosyncPrefsFile.
        Phone.find(Phone.row(activity, R.id.gallery_folders, 0), CheckBox.class).performClick();
        assertTrue(phone.context.getSharedPreferences("autosyncPrefsFile", 0).getBoolean(a.getParent(), false));

        runService();

        // The service created a Camera subfolder inside the upload folder and put both photos in
        // it.
        DriveServer.DriveFile camera = phone.drive.find("Camera").get(0);
        assertEquals(Arrays.asList(folder), camera.parents);
        assertEquals(Arrays.asList(camera.id), phone.drive.get(phone.synced().get(a.getPath())).parents);
        assertEquals(Arrays.asList(camera.id), phone.drive.get(phone.synced().get(b.getPath())).parents);
        assertNull(phone.synced().get(other.getPath()));
        // Opening the main screen after the run shows the report dialog. showReport is then false,
        // so the report is shown only once.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Auto Sync Successful", Phone.title(Phone.latestAlert()));
        // Only the first line of the report is fixed here.
        assertTrue(Phone.message(Phone.latestAlert()).startsWith("Files uploaded : 2\n"));
        assertFalse(phone.app().getBoolean("showReport", true));
    }

    @Test
    public void wifiOnlyWithoutWifiUploadsNothing() throws Exception {
        File a = Phone.photo("DCIM/Camera", "a.jpg");
        // syncAll selects every folder, so the only thing that stops the upload is the network:
        // mobile data while wifiOnly is on by default.
        phone.prefs().edit().putBoolean("syncAll", true).commit();
        phone.wifi(false).mobile(true);
        runService();
        assertNull(phone.synced().get(a.getPath()));
    }

    @Test
    public void autoDownloadFetchesNewDrivePhotosOnce() throws Exception {
        // download makes the service fetch Drive photos into DCIM/Drive Download.
        phone.prefs().edit().putBoolean("download", true).commit();
        // Real JPEG bytes from a photo made under tmp, so the downloaded size can be compared.
        byte[] content = Files.readAllBytes(Phone.photo("tmp", "x.jpg").toPath());
        String id = phone.drive.insert("beach.jpg", "image/jpeg", folder, content);

        runService();

        File downloaded = new File(Environment.getExternalStorageDirectory(), "DCIM/Drive Download/beach.jpg");
        assertEquals(content.length, downloaded.length());
        // The download is recorded in the synced map under its Drive id. After the local copy is
        // deleted, the second run must not fetch it again.
        assertEquals(id, phone.synced().get(downloaded.getPath()));
        downloaded.delete();
        runService();
        assertFalse(downloaded.exists());
    }

    @Test
    public void autoDeleteRemovesFilesDeletedOrTrashedOnDrive() throws Exception {
        // syncDriveDeletes lets the service remove local files whose Drive copy is gone.
        phone.prefs().edit().putBoolean("syncDriveDeletes", true).commit();
        File a = Phone.photo("DCIM/Camera", "a.jpg");
        File b = Phone.photo("DCIM/Camera", "b.jpg");
        String idA = phone.drive.insert("a.jpg", "image/jpeg", folder, Files.readAllBytes(a.toPath()));
        String idB = phone.drive.insert("b.jpg", "image/jpeg", folder, Files.readAllBytes(b.toPath()));
        // markSynced links each local path to its Drive id, as an earlier upload would.
        phone.markSynced(a.getPath(), idA);
        phone.markSynced(b.getPath(), idB);

        // A hard delete on Drive. fileExists confirms the server side before the service runs.
        phone.drive.delete(idA);
        DriveUtils driveUtils = new DriveUtils(phone.context);
        assertFalse(driveUtils.fileExists(idA));
        assertTrue(driveUtils.fileExists(idB));
        runService();
        assertFalse(a.exists());
        assertTrue(b.exists());
        // AutoDeleteTask stores the last Drive change id it read; after reading the delete it must
        // be above zero.
        long lastChangeId = phone.app().getLong(AutoDeleteTask.LAST_CHANGE_ID, 0);
        assertTrue(lastChangeId > 0);

        // The next run reads only newer changes, so a photo taken again under a's name stays.
        Phone.photo("DCIM/Camera", "a.jpg");
        // Trashing must count as removal just as a delete does.
        phone.drive.trash(idB);
        runService();
        assertTrue(a.exists());
        assertFalse(b.exists());
        // The trash is the only Drive change since the last run, so the stored id moves by exactly
        // one, for example from 7 to 8.
        assertEquals(lastChangeId + 1, phone.app().getLong(AutoDeleteTask.LAST_CHANGE_ID, 0));
    }

    @Test
    public void aFolderCanBeCheckedOnlyWithAnUploadFolderAndAnAccount() throws Exception {
        File a = Phone.photo("DCIM/Camera", "a.jpg");
        // Removing the stored upload folder id makes the first click fail with the upload-folder
        // dialog.
        phone.app().edit().remove("Drive Sync Images").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBox box = Phone.find(Phone.row(activity, R.id.gallery_folders, 0), CheckBox.class);
        box.performClick();
        assertEquals("Upload Folder Not Selected", Phone.title(Phone.latestAlert()));
        assertFalse(box.isChecked());
        // The default here is true, so this passes only if the refused click stored false for the
        // folder.
        assertFalse(phone.context.getSharedPreferences("autosyncPrefsFile", 0).getBoolean(a.getParent(), true));
        // The positive button sends the user to FolderSelectActivity to pick a folder.
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(FolderSelectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Now the folder exists but the account name is gone, which gives a different refusal.
        phone.withUploadFolder();
        phone.app().edit().remove("accountName").commit();
        box.performClick();
        assertEquals("Enable Auto Sync Error", Phone.title(Phone.latestAlert()));
        assertFalse(box.isChecked());

        // With syncAll on, a newly built screen shows every folder box checked and not clickable.
        phone.prefs().edit().putBoolean("syncAll", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        box = Phone.find(Phone.row(activity, R.id.gallery_folders, 0), CheckBox.class);
        assertTrue(box.isChecked());
        assertFalse(box.isClickable());
    }
}
