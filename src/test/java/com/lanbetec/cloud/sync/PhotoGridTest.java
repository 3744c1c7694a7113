/*
 * Robolectric tests of PhotoGridActivity on a phone with an account, a DriveServer and three files
 * in DCIM/Camera. a.jpg is uploaded and recorded as synced, b.jpg is not, and c.mp4 is a 2000-byte
 * video. The activity opens from an intent listing all three paths. The tests build cells through
 * the grid adapters, tap them, and check the started activities, dialogs, notification and
 * synced-file map that follow. A cell counts as marked when its background is not black. setUp
 * gives each test a fresh phone, and tearDown stops its server.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.GridView;

import com.lanbetec.cloud.sync.task.AutoSyncService;
import com.lanbetec.cloud.sync.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PhotoGridTest {
    private Phone phone;
    private File synced;
    private File unsynced;
    private File video;

    @Before
    public void setUp() throws Exception {
        phone = new Phone().withAccount().withDrive();
        synced = Phone.photo("DCIM/Camera", "a.jpg");
        unsynced = Phone.photo("DCIM/Camera", "b.jpg");
        video = Phone.video("DCIM/Camera", "c.mp4", 2000);
        // a.jpg's bytes go to Drive inside the upload folder, and its path is recorded with the
        // returned id, so it starts out synced in both places.
        phone.markSynced(synced.getPath(), phone.drive.insert("a.jpg", "image/jpeg", phone.withUploadFolder(),
                Files.readAllBytes(synced.toPath())));
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    private ActivityController<PhotoGridActivity> open() {
        Intent intent = new Intent(phone.context, PhotoGridActivity.class);
        intent.putStringArrayListExtra("imageUrls", new ArrayList<String>(Arrays.asList(
                synced.getPath(), unsynced.getPath(), video.getPath())));
        return Robolectric.buildActivity(PhotoGridActivity.class, intent).setup();
    }

    private static View cell(PhotoGridActivity activity, int gridId, int position) {
        GridView grid = (GridView) activity.findViewById(gridId);
        // Builds the cell anew through the adapter, so it reflects the grid's state at the moment
        // of the call.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static boolean marked(View cell) {
        // The background must be a ColorDrawable, or the cast throws. Any colour other than black
        // counts as marked.
        return ((ColorDrawable) cell.getBackground()).getColor() != Color.BLACK;
    }

    @Test
    public void showsPhotosAndVideosAndOpensAnUploadedPhoto() {
        PhotoGridActivity activity = open().get();
        // The photo grid holds the two JPEGs and the video grid the mp4. Position 0 is the synced
        // a.jpg, position 1 the unsynced b.jpg.
        assertEquals(2, ((GridView) activity.findViewById(R.id.photo_grid)).getAdapter().getCount());
        assertEquals(1, ((GridView) activity.findViewById(R.id.video_grid)).getAdapter().getCount());
        assertTrue(marked(cell(activity, R.id.photo_grid, 0)));
        assertFalse(marked(cell(activity, R.id.photo_grid, 1)));

        cell(activity, R.id.photo_grid, 0).performClick();
        // Tapping a synced photo starts ImageActivity for a result. Its first content child shows
        // a bitmap 64 pixels wide, the default width from Phone.photo.
        Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageActivity.class.getName(), viewer.getComponent().getClassName());
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, viewer).setup().get();
        ImageView view = (ImageView) ((ViewGroup) image.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tappedPhotosAreSyncedThroughTheUploadScreen() throws Exception {
        ActivityController<PhotoGridActivity> controller = open();
        PhotoGridActivity activity = controller.get();
        View cell = cell(activity, R.id.photo_grid, 1);
        cell.performClick();
        // Two taps select and then deselect b.jpg, and a third selects it again. The same cell
        // object is checked each time, so the clicks themselves change its background.
        cell.performClick();
        assertFalse(marked(cell));
        cell.performClick();
        assertTrue(marked(cell));

        activity.findViewById(R.id.sync_selected).performClick();
        UploadActivity upload = Phone.upload(activity);
        // Only b.jpg is sent, because a.jpg is already synced. Phone.upload has run the upload to
        // its end and returned its result to the grid.
        assertEquals(Arrays.asList(unsynced.getPath()), upload.getIntent().getStringArrayListExtra("imageUrls"));
        assertTrue(phone.synced().containsKey(unsynced.getPath()));
        // After the screen pauses and resumes, a rebuilt cell 1 is still marked.
        controller.pause().resume();
        assertTrue(marked(cell(activity, R.id.photo_grid, 1)));
    }

    @Test
    public void withoutWifiHardwareAWifiOnlyUploadWaitsForWifi() throws Exception {
        phone.withoutWifiHardware().mobile(true);
        // Larger than one upload chunk, so the upload reports progress.
        Phone.photo("DCIM/Camera", "b.jpg", 800, 600, Color.RED);
        PhotoGridActivity activity = open().get();
        cell(activity, R.id.video_grid, 0).performClick();
        // Without Wi-Fi, tapping the video shows Wifi Only Selected instead of the Confirm Sync
        // dialog that videoDialog expects.
        assertEquals("Wifi Only Selected", Phone.title(Phone.latestAlert()));

        cell(activity, R.id.photo_grid, 1).performClick();
        activity.findViewById(R.id.sync_selected).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Built by hand rather than through Phone.upload, which would block until the upload
        // finished.
        final UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        final NotificationManager manager = (NotificationManager) phone.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once the notification with id 13371337 carries the title File
                // Upload Paused.
                Notification shown = shadowOf(manager).getNotification(13371337);
                return shown != null && "File Upload Paused".equals(shadowOf(shown).getContentTitle().toString());
            }
        });
        // Interrupting the waiting upload stops it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Arrays.toString turns each live thread's frames into one string. Any thread
            // currently inside FileUploadProgressListener is interrupted.
            if (Arrays.toString(thread.getStackTrace()).contains("FileUploadProgressListener")) {
                thread.interrupt();
            }
        }
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return upload.isFinishing();
            }
        });
        assertFalse(phone.synced().containsKey(unsynced.getPath()));
    }

    /** Taps the video and answers its dialog. */
    private static void videoDialog(PhotoGridActivity activity, int which) {
        cell(activity, R.id.video_grid, 0).performClick();
        // Each tap on the video first asks Confirm Sync. In these tests, negative resyncs, neutral
        // plays, and positive leads to deletion.
        assertEquals("Confirm Sync", Phone.title(Phone.latestAlert()));
        Phone.click(Phone.latestAlert(), which);
    }

    @Test
    public void aVideoIsResyncedOrPlayed() {
        PhotoGridActivity activity = open().get();
        videoDialog(activity, DialogInterface.BUTTON_NEGATIVE);
        Intent sync = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(video.getPath()), sync.getStringArrayListExtra("imageUrls"));
        // The default of false means a missing allowResync extra would fail this check.
        assertTrue(sync.getBooleanExtra("allowResync", false));

        // The shadowed MimeTypeMap starts empty. Mapping mp4 lets the play intent carry the
        // video/mp4 type checked below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        videoDialog(activity, DialogInterface.BUTTON_NEUTRAL);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
    }

    @Test
    public void aDeletedVideoLeavesThePhoneAndDriveEvenAfterDriveWasUnreachable() throws Exception {
        // Uploads the video into the Drive root, not the upload folder, and records it as synced
        // before the grid opens.
        String id = phone.drive.insert("c.mp4", "video/mp4", "root", new byte[2000]);
        phone.markSynced(video.getPath(), id);
        PhotoGridActivity activity = open().get();
        // Without its Google account on the phone the app can't reach Drive.
        shadowOf(AccountManager.get(phone.context)).removeAllAccounts();
        videoDialog(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Delete Video", Phone.title(Phone.latestAlert()));
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Phone.drainTasks();

        // The file and its grid cell are gone. Because Drive was unreachable, the Drive copy
        // remains and its id is kept under DELETED_FILES for the path.
        assertFalse(video.exists());
        assertEquals(0, ((GridView) activity.findViewById(R.id.video_grid)).getAdapter().getCount());
        assertTrue(phone.drive.get(id) != null);
        assertEquals(id, Utils.deserializeSyncedFiles(Utils.DELETED_FILES, phone.context).get(video.getPath()));

        phone.withAccount();
        // With the account back, one start of AutoSyncService, followed by draining tasks,
        // finishes the pending deletion on Drive and clears both maps.
        Robolectric.buildService(AutoSyncService.class).create().startCommand(0, 1);
        Phone.drainTasks();
        assertNull(phone.drive.get(id));
        assertTrue(Utils.deserializeSyncedFiles(Utils.DELETED_FILES, phone.context).isEmpty());
        assertNull(phone.synced().get(video.getPath()));
    }
}
