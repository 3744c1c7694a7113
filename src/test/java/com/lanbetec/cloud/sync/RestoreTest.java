/*
 * Robolectric tests of the Restore Photos menu action in MainActivity, each judged by the title of
 * the dialog the restore ends with. The first test uploads two photos, deletes both locally,
 * trashes one on Drive and expires the phone's token. It then expects the untrashed photo back
 * with its original bytes and the trashed one still absent. The second test has no Wi-Fi hardware
 * and only mobile data, and expects an incomplete restore.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Starts the app, runs Restore Photos from the menu and answers Yes; gives the result's title. */
    private static String restore() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_restore_photos);
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                // The confirmation dialog's title does not start with Restore, so this waits for
                // the result dialog that follows it.
                return Phone.title(Phone.latestAlert()).startsWith("Restore");
            }
        });
        return Phone.title(Phone.latestAlert());
    }

    @Test
    public void restoreDownloadsMissingUploadsButNotTrashedOnes() throws Exception {
        phone = new Phone().withAccount().withDrive();
        String folder = phone.withUploadFolder();
        File kept = Phone.photo("DCIM/Camera", "a.jpg");
        byte[] content = Files.readAllBytes(kept.toPath());
        phone.markSynced(kept.getPath(), phone.drive.insert("a.jpg", "image/jpeg", folder, content));
        kept.delete();
        File trashed = Phone.photo("DCIM/Camera", "b.jpg");
        String trashedId = phone.drive.insert("b.jpg", "image/jpeg", folder, Files.readAllBytes(trashed.toPath()));
        phone.markSynced(trashed.getPath(), trashedId);
        trashed.delete();
        phone.drive.trash(trashedId);

        // The token that the phone holds has expired on Drive; the app gets a new one.
        phone.drive.expire(GoogleAuthUtil.getToken(phone.context, Phone.ACCOUNT, null));

        assertEquals("Restore Complete", restore());
        assertArrayEquals(content, Files.readAllBytes(kept.toPath()));
        assertFalse(trashed.exists());
    }

    @Test
    public void withoutWifiHardwareAWifiOnlyRestoreEndsIncomplete() throws Exception {
        phone = new Phone().withAccount().withDrive().withoutWifiHardware().mobile(true);
        assertEquals("Restore Incomplete", restore());
    }
}
