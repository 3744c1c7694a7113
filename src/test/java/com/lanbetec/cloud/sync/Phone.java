/*
 * Builds the simulated phone that the Robolectric tests run against, plus helpers that drive and
 * read its screens. The constructor mounts external storage, registers MediaStoreProvider and
 * connects Wi-Fi. The chained with* calls then add the Google account, a local DriveServer and an
 * upload folder, writing keys into two preference files: the default one and gcsPrefsFile.
 * withDrive must come before withUploadFolder, which uses the server it stores in drive, and stop
 * closes that server. Static helpers write media files under external storage, wait on the main
 * looper for background work, and pull texts, rows and titles out of views and dialogs.
 */
package com.lanbetec.cloud.sync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetec.cloud.sync.stubs.DriveServer;
import com.lanbetec.cloud.sync.stubs.MediaStoreProvider;
import com.lanbetec.cloud.sync.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Sets the phone up for a test: account, files, media store, Drive stand-in and network. */
public class Phone {
    public static final String ACCOUNT = "user@example.com";
    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until withDrive runs. withUploadFolder needs it set, and stop skips it when null.
     */
    public DriveServer drive;

    public Phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaStore content URIs use the "media" authority, so queries on them reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        wifi(true);
    }

    public Phone withAccount() {
        shadowOf(AccountManager.get(context)).addAccount(new Account(ACCOUNT, "com.google"));
        // The name is also saved in gcsPrefsFile under accountName, apart from the AccountManager
        // entry. Removing the account later, as PhotoGridTest does, leaves this key set.
        app().edit().putString("accountName", ACCOUNT).commit();
        return this;
    }

    public Phone withDrive() throws IOException {
        drive = new DriveServer();
        prefs().edit().putString("driveRootUrl", drive.rootUrl()).commit();
        return this;
    }

    /** Drive holds an upload folder, saved as the app's. */
    public String withUploadFolder() {
        // Creates an empty folder named Backup under the Drive root. Tests pass the returned id as
        // the parent of the photos they upload.
        String id = drive.insert("Backup", DriveServer.FOLDER, "root", null);
        app().edit().putString("Drive Sync Images", id).commit();
        return id;
    }

    public void stop() {
        if (drive != null) {
            drive.stop();
        }
    }

    public Phone wifi(boolean connected) {
        return network(ConnectivityManager.TYPE_WIFI, connected);
    }

    public Phone mobile(boolean connected) {
        return network(ConnectivityManager.TYPE_MOBILE, connected);
    }

    /** A phone without Wi-Fi hardware has no Wi-Fi network info at all. */
    public Phone withoutWifiHardware() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        return this;
    }

    private Phone network(int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces any earlier info for this type. The arguments are detailed state, type, subtype
        // 0, available true and state, so wifi(false) leaves the network available but
        // disconnected.
        shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        return this;
    }

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences app() {
        return context.getSharedPreferences("gcsPrefsFile", Context.MODE_PRIVATE);
    }

    /** A JPEG photo of the given size on the phone's storage, with the given colour. */
    public static File photo(String folder, String name, int width, int height, int color) throws IOException {
        // The path is relative to external storage, so folder DCIM/Camera with name a.jpg gives
        // <storage>/DCIM/Camera/a.jpg. An existing file there is overwritten.
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Noise on a plain colour makes the JPEG as large as a camera's.
        int[] pixels = new int[width * height];
        // Seeding with the colour means the same arguments always give the same pixels.
        java.util.Random random = new java.util.Random(color);
        for (int i = 0; i < pixels.length; i++) {
            // Even indexes keep the plain colour. Odd ones get a random colour with its alpha byte
            // forced to 0xff, so no pixel is transparent. A 64x48 photo has 3072 pixels, 1536 of
            // each kind.
            pixels[i] = i % 2 == 0 ? color : random.nextInt() | 0xff000000;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    public static File photo(String folder, String name) throws IOException {
        return photo(folder, name, 64, 48, Color.BLUE);
    }

    public static File video(String folder, String name, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    public Map<String, String> synced() throws Exception {
        return Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
    }

    public void markSynced(String path, String id) throws Exception {
        // Reads, changes and writes back the whole map. Entries already there are kept, and a path
        // marked twice keeps the latest id.
        Map<String, String> synced = synced();
        synced.put(path, id);
        Utils.serializeSyncedFiles(synced, Utils.SYNCED_FILES, context);
    }

    /** Runs the main looper until the condition holds, while background tasks run. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The limit is 30 seconds from now. The condition is checked before any waiting, so one
        // that already holds returns after a single idle.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the main-looper messages posted so far, such as AsyncTask completion callbacks,
            // then sleeps 20 ms so background threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of each row of a list, built as the list would build them. */
    public static List<List<String>> rows(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        Adapter adapter = list.getAdapter();
        // ListView wraps its adapter in a HeaderViewListAdapter when headers or footers are added.
        // Unwrapping it keeps those out of the count and positions.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            // A null convertView makes the adapter build a fresh row each time, independent of
            // what the list shows on screen.
            texts(adapter.getView(i, null, list), texts);
            rows.add(texts);
        }
        return rows;
    }

    public static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            // Buttons count too, since they are TextViews. Texts are gathered depth-first in child
            // order.
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static String title(android.app.Dialog dialog) {
        return org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dialog).getTitle().toString();
    }

    public static String message(android.app.Dialog dialog) {
        return org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dialog).getMessage().toString();
    }

    /** Plays UploadActivity's side of startActivityForResult and waits until it finishes. */
    public static UploadActivity upload(Activity from) throws Exception {
        // The activity must have called startActivityForResult; otherwise the shadow returns null
        // and this line throws.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        final UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return upload.isFinishing();
            }
        });
        // Hands the upload's result code and data to the caller's onActivityResult, as the system
        // would when the upload finishes.
        shadowOf(from).receiveResult(intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        return upload;
    }

    /** Waits until the background tasks queued so far have run. */
    public static void drainTasks() throws Exception {
        // AsyncTask.execute uses a serial executor, so this empty task runs only after every task
        // queued before it. Its status turns FINISHED once its completion step has run on the main
        // looper, which await idles.
        final AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... ignored) {
                return null;
            }
        }.execute();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return marker.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
    }

    /** The view of a list row, built as the list would build it. */
    public static View row(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        Adapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // The row is freshly built rather than the one on screen, so changes made to it do not
        // appear in the list.
        return adapter.getView(position, null, list);
    }

    /** The first view of the given class in a view tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void click(AlertDialog dialog, int which) {
        // getButton returns null for a button the dialog lacks. The idle runs whatever the click
        // posted to the main thread, such as the dialog's dismissal.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
