// The start command's phone: runs MainActivity under Robolectric on the stand-ins (media store,
// Drive server, a Google account on the phone), with the photos and videos of the folder named by
// -Dphotos copied onto the phone's storage, and prints what the main screen shows.
package com.lanbetec.cloud.sync.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("photos", "."));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        DriveServer drive = new DriveServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("driveRootUrl", drive.rootUrl()).commit();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("user@example.com", "com.google"));
        File target = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder.getName());
        target.mkdirs();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|gif|mp4|3gp|mkv|avi)")) {
                Files.copy(file.toPath(), new File(target, file.getName()).toPath());
            }
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.gallery_folders);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        System.out.println("Title:  " + activity.getTitle());
        System.out.println("Header: " + ((TextView) adapter.getView(0, null, list)).getText());
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            texts(adapter.getWrappedAdapter().getView(i, null, list), texts);
            System.out.println("Folder: " + String.join(" | ", texts));
        }
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i).getTitle().toString());
            }
        }
        System.out.println("Menu:   " + String.join(" | ", items));
        drive.stop();
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
