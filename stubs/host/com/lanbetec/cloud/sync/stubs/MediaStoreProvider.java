// Stand-in for the phone's media store (a part of the device): a ContentProvider for authority
// "media" that answers image and video queries from the files on the phone's external storage and
// deletes a row together with its file; with storage unmounted it gives no cursor. Tests and the start command register it.
package com.lanbetec.cloud.sync.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final String IMAGES = ".*\\.(jpg|jpeg|png|gif)";
    private static final String VIDEOS = ".*\\.(mp4|3gp|mkv|avi)";
    private final Map<String, Long> ids = new HashMap<String, Long>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Without mounted storage there is no media to answer with.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        List<File> files = new ArrayList<File>();
        scan(Environment.getExternalStorageDirectory(), uri.getPathSegments().contains("video") ? VIDEOS : IMAGES, files);
        // Newest first, the order the app asks for with "datetaken DESC".
        Collections.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        if (projection == null) {
            projection = new String[] {"_id", "_data", "datetaken"};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            // The only selection the app makes is "_data = ?".
            if (selection != null && !file.getPath().equals(selectionArgs[0])) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals("_id")) {
                    row[i] = idOf(file.getPath());
                } else if (projection[i].equals("_data")) {
                    row[i] = file.getPath();
                } else if (projection[i].equals("datetaken")) {
                    row[i] = file.lastModified();
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private synchronized long idOf(String path) {
        if (!ids.containsKey(path)) {
            ids.put(path, (long) ids.size() + 1);
        }
        return ids.get(path);
    }

    private static void scan(File dir, String pattern, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Like the device's scanner, hidden folders (the app's .driveSync cache) are skipped.
            if (file.isDirectory() && !file.getName().startsWith(".")) {
                scan(file, pattern, out);
            } else if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).matches(pattern)) {
                out.add(file);
            }
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        for (Map.Entry<String, Long> entry : ids.entrySet()) {
            if (entry.getValue() == id && new File(entry.getKey()).delete()) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
