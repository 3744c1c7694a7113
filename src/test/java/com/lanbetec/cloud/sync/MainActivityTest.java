/*
 * Checks what the main screen builds from the phone's media. It shows a header and one row per
 * folder, with the folder name, synced/total counts for photos and videos, and a button. It also
 * checks two empty cases: an empty media store gives no rows and no dialog, and unmounted storage
 * gives the No Images Found dialog. Each test makes its own Phone, so tearDown stops it only when
 * one was set.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void mainScreenShowsEachFolderWithItsCountsAndButton() throws Exception {
        phone = new Phone();
        File synced = Phone.photo("DCIM/Camera", "a.jpg");
        Phone.photo("DCIM/Camera", "b.jpg");
        Phone.video("DCIM/Camera", "c.mp4", 1000);
        Phone.photo("Pictures/Saved", "d.jpg");
        // One of the two Camera photos counts as synced, giving 1/2 and an Update button. Saved,
        // with nothing synced, reads Sync All.
        phone.markSynced(synced.getPath(), "id1");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Folder Sync", activity.getTitle().toString());
        ListView list = (ListView) activity.findViewById(R.id.gallery_folders);
        // Position 0 of the header-wrapping adapter is the header, which shows the folder grid
        // title.
        TextView header = (TextView) ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
        assertEquals(activity.getString(R.string.title_activity_folder_grid), header.getText().toString());
        List<List<String>> rows = Phone.rows(activity, R.id.gallery_folders);
        assertEquals(Arrays.asList(Arrays.asList("Camera", "1/2", "0/1", "Update"),
                Arrays.asList("Saved", "0/1", "0/0", "Sync All")), rows);

        // Laid out at the screen's size, the list shows the header and both folders.
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        View window = activity.getWindow().getDecorView();
        // Measuring with EXACTLY specs at screen size gives the list a real height. The 3 children
        // are the header and the two folder rows.
        window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, screen.widthPixels, screen.heightPixels);
        assertTrue(list.getHeight() > 0);
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void emptyMediaStoreGivesAnEmptyList() {
        phone = new Phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.rows(activity, R.id.gallery_folders).isEmpty());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noMediaCursorShowsNoImagesFound() {
        phone = new Phone();
        // Unmounted storage is the case where no media cursor comes back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Images Found", Phone.title(alert));
    }
}
