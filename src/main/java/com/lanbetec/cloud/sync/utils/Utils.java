package com.lanbetec.cloud.sync.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.lanbetec.cloud.sync.FolderSelectActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers: the app's private path-to-Drive-id stores, alerts and device checks.
 */
public class Utils {

    /**
     * Private file mapping each uploaded local path, and each Drive folder name, to its Drive id.
     */
    public static final String SYNCED_FILES = "syncedFiles";
    /**
     * Private file holding local paths whose Drive copy still has to be deleted.
     */
    public static final String DELETED_FILES = "deletedFiles";

    /**
     * Returns the map stored under name, or an empty map while nothing has been stored yet.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, String> deserializeSyncedFiles(String name, Context context)
            throws IOException, ClassNotFoundException {
        // A missing file is the first-run case and gives an empty map. A file that cannot be read
        // throws instead.
        if (!context.getFileStreamPath(name).exists()) {
            return new HashMap<String, String>();
        }
        // Both store methods are synchronized on Utils, so within this process a read never
        // overlaps a write.
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
        try {
            return (Map<String, String>) in.readObject();
        } finally {
            in.close();
        }
    }

    public static synchronized void serializeSyncedFiles(Map<String, String> files, String name, Context context)
            throws IOException {
        // MODE_PRIVATE replaces the whole file, so callers must pass the full map, not only what
        // changed.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
        try {
            // Copied into a HashMap so that any Map a caller holds, even one that is not
            // serializable, can be written, and the cast on read always gets a HashMap.
            out.writeObject(new HashMap<String, String>(files));
        } finally {
            out.close();
        }
    }

    public static void showAlert(final Activity activity, String title, String message) {
        final AlertDialog alert = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        // Shown via the UI thread so the alert can be raised from a background task.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                alert.show();
            }
        });
    }

    public static void showError(Activity activity, String message) {
        showAlert(activity, "Error", message);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * An alert whose button opens FolderSelectActivity, so that the upload folder can be chosen.
     */
    public static void showFolderSelectAlert(final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("Select Folder", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(activity, FolderSelectActivity.class));
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * For example, a 1080x1920 screen gives 1080 in either orientation.
     */
    public static int getShortSide(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Whether the phone is on external power.
     */
    public static boolean isConnected(Context context) {
        // ACTION_BATTERY_CHANGED is sticky, so a null receiver returns the last battery intent
        // without registering anything. EXTRA_PLUGGED is 0 when the phone runs on battery.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * The file's MD5 in lower-case hex, the form in which Drive reports md5Checksum.
     */
    public static String getMD5Checksum(String path) throws IOException {
        MessageDigest digest;
        try {
            // Every Java platform must provide MD5, so this catch only rewraps a checked
            // exception.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(path);
        try {
            // The file is read in 8 KB chunks, so large videos are hashed without loading them
            // whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x keeps leading zeros, so byte 0x0a gives 0a and the result is always 32
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
