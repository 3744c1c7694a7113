/*
 * Covers a manual Sync All from the main screen: tapping a folder row's button, confirming, and
 * letting the upload send the folder to Drive. The main test checks several things. Files land in
 * a per-folder subfolder under a Drive Sync Images folder at root, and their MD5 sums match,
 * including a video larger than one chunk. The row counts update on resume. The other tests check
 * refusals: no network, Wi-Fi only while on mobile data or with no Wi-Fi hardware, and an upload
 * folder deleted on Drive.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;

import com.lanbetec.cloud.sync.stubs.DriveServer;
import com.lanbetec.cloud.sync.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderSyncTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone().withAccount().withDrive();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Taps the first folder's sync button on a started main screen. */
    private static void tapSync(MainActivity activity) {
        tapSync(activity, 0);
    }

    /**
     * position is the folder row index in the main list; the Button inside that row is clicked.
     */
    private static void tapSync(MainActivity activity, int position) {
        Phone.find(Phone.row(activity, R.id.gallery_folders, position), Button.class).performClick();
    }

    @Test
    public void syncAllUploadsTheFolderIntoItsDriveSubfolder() throws Exception {
        File a = Phone.photo("DCIM/Camera", "a.jpg");
        File b = Phone.photo("DCIM/Camera", "b.jpg");
        // Larger than one 256 KB chunk of a resumable upload.
        File c = Phone.video("DCIM/Camera", "c.mp4", 600 * 1024);
        File d = Phone.photo("Pictures/Saved", "d.jpg");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        tapSync(activity);
        assertEquals("Confirm Sync", Phone.title(Phone.latestAlert()));
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Phone.upload(activity);

        assertEquals("Photo Sync Successful", Phone.title(Phone.latestAlert()));
        // Three files are uploaded: the two photos and the video. d.jpg is in another folder.
        assertEquals("Files uploaded: 3", Phone.message(Phone.latestAlert()));
        DriveServer.DriveFile root = phone.drive.find("Drive Sync Images").get(0);
        DriveServer.DriveFile camera = phone.drive.find("Camera").get(0);
        assertEquals(Arrays.asList(root.id), camera.parents);
        for (File photo : Arrays.asList(a, b, c)) {
            DriveServer.DriveFile uploaded = phone.drive.get(phone.synced().get(photo.getPath()));
            assertEquals(photo.getName(), uploaded.title);
            assertEquals(Arrays.asList(camera.id), uploaded.parents);
            // Compares the MD5 of the bytes Drive holds with the local file, so a chunked upload
            // with a lost or misplaced piece fails here.
            assertEquals(Utils.getMD5Checksum(photo.getPath()), md5(uploaded.content));
        }
        // Pausing and resuming reloads the rows. Camera then reads 2/2 photos and 1/1 videos
        // synced, and its button says Done.
        controller.pause().resume();
        List<String> row = Phone.rows(activity, R.id.gallery_folders).get(0);
        assertEquals(Arrays.asList("Camera", "2/2", "1/1", "Done"), row);

        // A second folder after the first lands in its own subfolder, typed as Drive types it.
        tapSync(activity, 1);
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Phone.upload(activity);
        assertEquals("Files uploaded: 1", Phone.message(Phone.latestAlert()));
        DriveServer.DriveFile saved = phone.drive.find("Saved").get(0);
        assertEquals(Arrays.asList(root.id), saved.parents);
        DriveServer.DriveFile uploaded = phone.drive.get(phone.synced().get(d.getPath()));
        assertEquals(Arrays.asList(saved.id), uploaded.parents);
        assertEquals("image/jpeg", uploaded.mimeType);
    }

    /**
     * Writes Drive's bytes to a temp file so they are hashed by the same Utils.getMD5Checksum used
     * on the local file.
     */
    private static String md5(byte[] content) throws Exception {
        File file = File.createTempFile("drive", ".bin");
        java.nio.file.Files.write(file.toPath(), content);
        return Utils.getMD5Checksum(file.getPath());
    }

    @Test
    public void withoutAnyNetworkTheSyncIsRefused() throws Exception {
        Phone.photo("DCIM/Camera", "a.jpg");
        phone.wifi(false).mobile(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapSync(activity);
        assertEquals("No Network Connectivity", Phone.title(Phone.latestAlert()));
    }

    @Test
    public void wifiOnlyRefusesMobileData() throws Exception {
        Phone.photo("DCIM/Camera", "a.jpg");
        phone.wifi(false).mobile(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapSync(activity);
        assertEquals("Wifi Only Selected", Phone.title(Phone.latestAlert()));
        // The refusal stays the same when the phone reports no Wi-Fi hardware.
        phone.withoutWifiHardware();
        tapSync(activity);
        assertEquals("Wifi Only Selected", Phone.title(Phone.latestAlert()));
    }

    @Test
    public void anUploadFolderDeletedOnDriveIsReported() throws Exception {
        Phone.photo("DCIM/Camera", "a.jpg");
        String folderId = phone.withUploadFolder();
        // The folder id is still stored locally but no longer exists on Drive.
        phone.drive.delete(folderId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapSync(activity);
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        UploadActivity upload = Phone.upload(activity);

        // The upload ends with RESULT_ROOT_FOLDER_DELETED and an error dialog, and no new Drive
        // Sync Images folder is made in its place.
        assertEquals(MainActivity.RESULT_ROOT_FOLDER_DELETED, org.robolectric.Shadows.shadowOf(upload).getResultCode());
        assertEquals("Upload Folder Error", Phone.title(Phone.latestAlert()));
        assertTrue(phone.drive.find("Drive Sync Images").isEmpty());
    }
}
