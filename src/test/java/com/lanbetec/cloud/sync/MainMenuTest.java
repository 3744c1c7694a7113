/*
 * Covers the main screen's menus and settings: the navigation drawer, hiding unselected folders,
 * the account chooser, photo resizing, the alarm schedule set by settings, and granting access to
 * an SD card tree. Each test sets prefs or files on a fresh Phone and starts MainActivity. It then
 * clicks menu items through the shadow activity. Results are read from dialogs, prefs, the alarm
 * manager or the files themselves.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void drawerOpensAndClosesFromHomeAndPicksAFileType() throws Exception {
        Phone.photo("DCIM/Camera", "a.jpg");
        MainActivity activity = start();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(3, drawer.getAdapter().getCount());

        // The home button toggles the drawer, which switches the action bar title to File type and
        // back.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("File type", activity.getActionBar().getTitle().toString());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("Folder Sync", activity.getActionBar().getTitle().toString());

        ListView folders = (ListView) activity.findViewById(R.id.gallery_folders);
        Object before = folders.getAdapter();
        // Picking drawer entry 1 replaces the folder list's adapter with a new one.
        drawer.performItemClick(null, 1, 1);
        assertNotSame(before, folders.getAdapter());
    }

    @Test
    public void hideUnselectedFoldersTogglesTheList() throws Exception {
        File selected = Phone.photo("DCIM/Camera", "a.jpg");
        Phone.photo("Pictures/Other", "b.jpg");
        // Only the Camera folder is checked, so hiding leaves one row and a second tap shows both
        // again.
        phone.context.getSharedPreferences("autosyncPrefsFile", 0).edit().putBoolean(selected.getParent(), true).commit();
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_hide);
        assertEquals(1, Phone.rows(activity, R.id.gallery_folders).size());
        assertEquals("Camera", Phone.rows(activity, R.id.gallery_folders).get(0).get(0));
        shadowOf(activity).clickMenuItem(R.id.menu_hide);
        assertEquals(2, Phone.rows(activity, R.id.gallery_folders).size());
    }

    @Test
    public void accountChooserSavesTheChosenNameAndCancelKeepsIt() {
        phone.withAccount();
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_account);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_ACCOUNT, chooser.requestCode);
        // An OK result carrying an account name saves it under accountName; a cancelled result
        // below leaves it unchanged.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@example.com"));
        assertEquals("other@example.com", phone.app().getString("accountName", null));

        shadowOf(activity).clickMenuItem(R.id.menu_account);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("other@example.com", phone.app().getString("accountName", null));
    }

    @Test
    public void autoSyncWithoutAnAccountOpensTheChooserByItselfOnce() {
        phone.prefs().edit().putBoolean("autoSync", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With autoSync on, the screen titles itself Auto Sync and, having no account, starts the
        // chooser by itself.
        assertEquals("Auto Sync", activity.getTitle().toString());
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_ACCOUNT, chooser.requestCode);

        // Cancelling the chooser resumes the screen, which does not open it again.
        controller.pause();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        // No second chooser was started by the resume.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void resizeScalesLargeUploadedPhotosDownKeepingTheirExif() throws Exception {
        // A 2000 by 1500 photo with date, GPS latitude and orientation tags, all of which must
        // survive the resize.
        File large = Phone.photo("DCIM/Camera", "large.jpg", 2000, 1500, Color.RED);
        ExifInterface exif = new ExifInterface(large.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2015:03:07 14:05:00");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // A small photo and a video, both marked synced, must be left untouched.
        File small = Phone.photo("DCIM/Camera", "small.jpg");
        File video = Phone.video("DCIM/Camera", "v.mp4", 600 * 1024);
        long smallSize = small.length();
        for (File file : Arrays.asList(large, small, video)) {
            phone.markSynced(file.getPath(), "id-" + file.getName());
        }
        assertTrue(large.length() > 500 * 1024);

        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_resize_photos);
        // Before an account is set, the menu answers No Photos to Resize.
        assertEquals("No Photos to Resize", Phone.title(Phone.latestAlert()));

        phone.withAccount();
        activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_resize_photos);
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Resizing runs in the background; wait until a dialog whose title starts with Resize
        // appears.
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return Phone.title(Phone.latestAlert()).startsWith("Resize");
            }
        });
        assertEquals("Resize Complete", Phone.title(Phone.latestAlert()));
        assertEquals("1 photos resized.", Phone.message(Phone.latestAlert()));

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(large.getPath(), bounds);
        int longSide = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        // The long side becomes the screen's long side. For example, on an 800 by 1280 screen the
        // 2000-pixel width becomes 1280.
        assertEquals(longSide, bounds.outWidth);
        exif = new ExifInterface(large.getPath());
        assertEquals("2015:03:07 14:05:00", exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals("51/1,30/1,0/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("6", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        assertEquals(smallSize, small.length());
        assertEquals(600 * 1024, video.length());
    }

    @Test
    public void settingsHoldEveryKeyAndTheScheduleFollowsThem() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Every key listed here defaults to off. wifiOnly defaults to on, and the interval
        // defaults to 1800000 ms, which is 30 minutes.
        String[] off = {"autoSync", "syncAll", "cameraAutoSync", "download", "syncDriveDeletes", "autosyncCharging",
            "disableNotification", "useSDCardDownload", "deleteAfterUploadManual", "allowCancelAutosync",
            "noSubfolders", "disableAdsAfterClick"};
        for (String key : off) {
            assertEquals(key, false, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }
        assertTrue(((CheckBoxPreference) settings.findPreference("wifiOnly")).isChecked());
        ListPreference interval = (ListPreference) settings.findPreference("sync_interval");
        assertEquals("1800000", interval.getValue());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.context.getSystemService(Context.ALARM_SERVICE));
        interval.setValue("0");
        // Each start schedules the alarm from the current prefs; with interval 0 the alarm repeats
        // daily.
        start();
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

        interval.setValue("3600000");
        ((CheckBoxPreference) settings.findPreference("autoSync")).setChecked(true);
        phone.withAccount();
        // With autoSync on and an account, the alarm repeats at 3600000 ms, one hour.
        start();
        assertEquals(3600000, alarms.peekNextScheduledAlarm().getIntervalMs());

        ((CheckBoxPreference) settings.findPreference("autoSync")).setChecked(false);
        // With autoSync off, the next start leaves no alarm scheduled.
        start();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void sdCardUnlockSavesThePickedTree() throws Exception {
        // The directory named by SECONDARY_STORAGE is created so the unlock menu item shows as
        // visible.
        File card = new File(System.getenv("SECONDARY_STORAGE"));
        card.mkdirs();
        MainActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_unlock_sdcard).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_unlock_sdcard);
        // Confirming opens the document tree picker; the returned tree URI is saved under
        // PREFS_SD_URI.
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(card)));
        assertEquals(Uri.fromFile(card).toString(), phone.app().getString(MainActivity.PREFS_SD_URI, null));
    }
}
