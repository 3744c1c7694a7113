/*
 * Manages the app's local media files: it builds and caches square thumbnails, decodes images at
 * screen size turned upright by their EXIF orientation, shrinks photos in place, classifies files
 * by suffix and deletes files. Every sampled decode goes through getOptions, which reads only the
 * image bounds and then sets a sample factor from getScale. Thumbnails are cached under
 * "/.driveSync" on external storage, mirroring the source path with ".tb" appended, and
 * makeNoMedia marks that folder for gallery scanners. Writes and deletes under SECONDARY_STORAGE
 * on Lollipop or later go through a DocumentFile tree whose URI is read from "sdCardUri" in the
 * "gcsPrefsFile" preferences. Other paths use plain File access and the media store, and changed
 * paths are passed to MediaScannerConnection afterwards.
 */
package com.lanbetec.cloud.sync.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils {

    public static void makeNoMedia() {
        //creates nomedia file, so that android's built in gallery won't parse these pictures.
        File downloadDir = new File(Environment.getExternalStorageDirectory() + "/.driveSync", ".nomedia");
        // Runs only when the marker is missing; the parent folders are made first because
        // createNewFile needs its folder to exist, and an IOException is printed while the method
        // still returns normally.
        if (!downloadDir.exists()) {
            try {
                downloadDir.getParentFile().mkdirs();
                downloadDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a centered bitmap thumbnail from a filepath
     *
     * @param filepath
     * @param activity
     * @return Bitmap first tries to load from cache, if not present it will generate a bitmap from given path
     */
    public static Bitmap loadThumbnailBitmap(String filepath, Activity activity, boolean reduced) {

        // The thumbnail edge is the screen's short side divided by 2.8; a 1080 px short side gives
        // about 385.7, which becomes 385 wherever it is cast to int.
        double TARGET_IMAGE_SIZE = (double) (Utils.getShortSide(activity)) / 2.8;

        File sourceFile = new File(filepath);
        // The cache path appends the absolute source path to the hidden folder, so
        // "/sdcard/DCIM/a.jpg" maps to "<external>/.driveSync/sdcard/DCIM/a.jpg.tb".
        String thumbnailFilePath = Environment.getExternalStorageDirectory() + "/.driveSync" + sourceFile.getPath() + ".tb";
        File thumbnailFile = new File(thumbnailFilePath);
        Bitmap bit = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;

        if (thumbnailFile.exists()) {
            //if thumbnail is cached, load from thumbnail
            options = getOptions(thumbnailFile.getAbsolutePath(), (int) TARGET_IMAGE_SIZE, (int) TARGET_IMAGE_SIZE);
            // A cached thumbnail is already about TARGET_IMAGE_SIZE on each side, so getScale
            // usually yields 1; reduced overwrites that factor with 2, which halves each edge.
            if (reduced) {
                options.inSampleSize = 2;
            }
            bit = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath(), options);
        } else {
            //not cached, create via source file
            bit = getCroppedBitmap(filepath, TARGET_IMAGE_SIZE, activity);
            //cache the generated thumbnail
            if (bit != null) {
                thumbnailFile.getParentFile().mkdirs();
                try {
                    OutputStream fOut = new FileOutputStream(thumbnailFile);
                    bit.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (IOException e) {
                }
            }
        }
        return bit;
    }

    /**
     * Returns the centre square of an image, or of a video frame, scaled so its edge is about
     * TARGET_IMAGE_SIZE and turned by the EXIF orientation. It returns null when decoding fails or
     * ExifInterface throws. For example, a 1200x800 decode with target 400 gives start =
     * (1200-800)/2 = 200, an 800x800 crop from x=200, and a scale of 400/800 = 0.5, so the result
     * is 400x400.
     */
    private static Bitmap getCroppedBitmap(String filepath, double TARGET_IMAGE_SIZE, Activity activity) {

        Bitmap bit = null;
        // Videos get a frame from ThumbnailUtils; images are subsampled by getOptions, so the
        // decoded bitmap is already close to the target size before the exact scale below.
        if (isVideoFileType(filepath)) {
            bit = getVideoThumbnail(filepath, activity);
        } else {
            BitmapFactory.Options options = getOptions(filepath, (int) TARGET_IMAGE_SIZE, (int) TARGET_IMAGE_SIZE);
            bit = BitmapFactory.decodeFile(filepath, options);
        }
        Bitmap croppedBitmap = null;

        if (bit != null) {
            try {
                ExifInterface ei = new ExifInterface(filepath);
                int orientation = ei.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                boolean landscape = false;
                // The long side is judged on the decoded bitmap before any rotation. Because both
                // the crop and the scale use the short side, the square result has the same edge
                // whatever the rotation.
                if (bit.getWidth() > bit.getHeight()) {
                    landscape = true;
                }

                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }

                float scale_factor = 0;

                if (landscape) {
                    scale_factor = (float) TARGET_IMAGE_SIZE / (float) bit.getHeight();
                } else {
                    scale_factor = (float) TARGET_IMAGE_SIZE / (float) bit.getWidth();
                }


                matrix.postScale(scale_factor, scale_factor);

                if (landscape) {
                    int start = (bit.getWidth() - bit.getHeight()) / 2;
                    croppedBitmap = Bitmap.createBitmap(bit, start, 0, bit.getHeight(), bit.getHeight(), matrix, true);
                } else {
                    int start = (bit.getHeight() - bit.getWidth()) / 2;
                    croppedBitmap = Bitmap.createBitmap(bit, 0, start, bit.getWidth(), bit.getWidth(), matrix, true);
                }
                bit.recycle();
            } catch (IOException e) {
            }
        }
        return croppedBitmap;
    }

    public static Bitmap decodeBitmap(String filepath, Context context) {
        return decodeBitmap(filepath, context, false);
    }

    /**
     * Decodes an image subsampled toward the screen's short side and turns it upright by its EXIF
     * orientation. With lowDef the sample factor is multiplied by 4, so a factor of 3 becomes 12
     * and each edge shrinks twelvefold. If the EXIF read throws, the result is null because
     * croppedBitmap is never assigned.
     */
    public static Bitmap decodeBitmap(String filepath, Context context, boolean lowDef) {
        Bitmap croppedBitmap = null;

        int TARGET_IMAGE_SIZE = Utils.getShortSide(context);
        BitmapFactory.Options options = getOptions(filepath, TARGET_IMAGE_SIZE, TARGET_IMAGE_SIZE);
        if (lowDef)
            options.inSampleSize = options.inSampleSize * 4;
        Bitmap bit = null;
        try {
            FileInputStream in = new FileInputStream(filepath);
            bit = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            ExifInterface ei = new ExifInterface(filepath);
            int orientation = ei.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            // Normal or undefined orientation returns the decoded bitmap without a copy. Any other
            // value that is not a plain rotation, such as a flip, leaves the matrix as identity
            // but still goes through createBitmap.
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED
                    || orientation == ExifInterface.ORIENTATION_NORMAL) {
                return bit;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

            croppedBitmap = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, true);
            bit.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return croppedBitmap;
    }

    /**
     * Because && binds tighter than ||, png and gif suffixes count only when their flags are set.
     * The whole result is then refused for any name containing ".driveSync", which keeps the app's
     * own cache out. Only all-lower and all-upper suffixes match, so "Jpg" is rejected, and no dot
     * is required before the suffix.
     */
    public static boolean isAllowableImageFileType(String filename, boolean png, boolean gif) {
        return (filename.endsWith("jpg") || filename.endsWith("jpeg") || filename.endsWith("JPG") || filename.endsWith("JPEG")
                || (filename.endsWith("png") || filename.endsWith("PNG")) && png || (filename.endsWith("gif") || filename.endsWith("GIF")) && gif) && !filename.contains(".driveSync");
    }

    /**
     * Matches on the suffix alone in lower or upper case; no dot is required before it.
     */
    public static boolean isVideoFileType(String filename) {
        return (filename.endsWith("3gp") || filename.endsWith("3GP") || filename.endsWith("mp4") || filename.endsWith("MP4")
                || filename.endsWith("mkv") || filename.endsWith("MKV")
                || filename.endsWith("avi") || filename.endsWith("AVI") ) ;
    }

    /**
     * Returns "" for any other suffix; "mkv", which isVideoFileType accepts, has no entry here.
     */
    public static String getMimeType(String filename) {
        String retVal = "";
        if (filename.endsWith("jpg") || filename.endsWith("JPG") || filename.endsWith("jpeg") || filename.endsWith("JPEG")) {
            retVal = "image/jpeg";
        } else if (filename.endsWith("png") || filename.endsWith("PNG")) {
            retVal = "image/png";
        } else if (filename.endsWith("gif") || filename.endsWith("GIF")) {
            retVal = "image/gif";
        } else if (filename.endsWith("3gp") || filename.endsWith("3GP")) {
            retVal = "video/3gpp";
        } else if (filename.endsWith("mp4") || filename.endsWith("MP4")) {
            retVal = "video/mp4";
        } else if (filename.endsWith("avi") || filename.endsWith("AVI")) {
            retVal = "video/avi";
        }

        return retVal;
    }


    /**
     * Returns 1 when the image fits inside the target box. Otherwise it divides the shorter side
     * by its target and rounds. For example, 4000x3000 against 1080x1080 uses 3000/1080 = 2.78,
     * which rounds to 3, while 1200x1100 gives 1100/1080 = 1.02, which rounds to 1, so that image
     * is not reduced.
     */
    public static int getScale(int width, int height, int TARGET_IMAGE_WIDTH, int TARGET_IMAGE_HEIGHT) {
        int scale = 1;
        if (width > TARGET_IMAGE_WIDTH || height > TARGET_IMAGE_HEIGHT) {
            if (width < height) {
                scale = Math.round((float) width / (float) TARGET_IMAGE_WIDTH);
            } else {
                scale = Math.round((float) height / (float) TARGET_IMAGE_HEIGHT);
            }

        }
        return scale;
    }

    /**
     * Uses a two-pass decode. With inJustDecodeBounds set, the first decodeFile fills only
     * outWidth and outHeight without allocating pixels. The flag is then cleared so that the
     * caller's own decode with these options produces a real bitmap.
     */
    public static BitmapFactory.Options getOptions(String cameraFileName, int TARGET_IMAGE_WIDTH, int TARGET_IMAGE_HEIGHT) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cameraFileName, options);
        options.inSampleSize = getScale(options.outWidth, options.outHeight, TARGET_IMAGE_WIDTH, TARGET_IMAGE_HEIGHT);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inDither = false;
        return options;
    }

    /**
     * A single subsampled decode with no crop or rotation; it returns null if BitmapFactory cannot
     * decode the file.
     */
    public static Bitmap loadBitmap(String cameraFileName, int TARGET_IMAGE_WIDTH, int TARGET_IMAGE_HEIGHT) {
        Bitmap bit = null;
        BitmapFactory.Options options = getOptions(cameraFileName, TARGET_IMAGE_WIDTH, TARGET_IMAGE_HEIGHT);
        bit = BitmapFactory.decodeFile(cameraFileName, options);
        return bit;
    }

    /** Retrieves a video thumbnail image given a filepath
     */

    public static Bitmap getVideoThumbnail(String name, Activity activity) {
        // Takes a MINI_KIND frame from the video; the result is null when no frame can be
        // extracted.
        Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(name, MediaStore.Images.Thumbnails.MINI_KIND);
        return bmThumbnail;
    }

    /**
     * Overwrites the image file with a JPEG whose long side equals the display's long side. Saved
     * GPS, orientation and date EXIF tags are written back to the new file. It returns false when
     * the decode fails, when the photo is not larger than the display, or when no output stream
     * can be opened; it returns true after writing and scanning.
     */
    public static boolean resizePhoto(String filepath, Context context) throws IOException {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        int TARGET_IMAGE_SIZE_WIDTH = Math.max(displayHeight, displayWidth);
        int TARGET_IMAGE_SIZE_HEIGHT = Math.min(displayHeight, displayWidth);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        // Decoding at a quarter of each edge keeps memory low; the multiplications by 4 below
        // estimate the original size from it.
        Bitmap bit = BitmapFactory.decodeFile(filepath, options);

        // The photo is skipped unless, in at least one orientation, both of its sides exceed the
        // display. On a 1920x1080 display, a 4000x3000 photo decodes to 1000x750; 3000 > 1920 and
        // 4000 > 1080, so it proceeds. A 1600x1200 photo decodes to 400x300; 1200 <= 1920 and 1600
        // <= 1920, so it returns false.
        if (bit == null || (bit.getHeight() * 4 <= TARGET_IMAGE_SIZE_WIDTH || bit.getWidth() * 4 <= TARGET_IMAGE_SIZE_HEIGHT) && (bit.getWidth() * 4 <= TARGET_IMAGE_SIZE_WIDTH || bit.getHeight() * 4 <= TARGET_IMAGE_SIZE_HEIGHT)) {
            return false;
        }

        // The tags are read before the file is overwritten because compress writes a bare JPEG
        // that carries none of them.
        ExifInterface ei = new ExifInterface(filepath);

        String gpsLatitude = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);

        String gpsLatitudeRef = ei
                .getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);

        String gpsLongitude = ei
                .getAttribute(ExifInterface.TAG_GPS_LONGITUDE);


        String gpsLongitudeRef = ei
                .getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

        String gpsDatestamp = ei.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);

        String gpsTimestamp = ei.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);

        String gpsAltitude = ei.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);

        String gpsAltitudeRef = ei
                .getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);

        String gpsProcessingMethod = ei
                .getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);

        String exifOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);


        String exifDate = ei.getAttribute(ExifInterface.TAG_DATETIME);


        Matrix matrix = new Matrix();
        boolean landscape = false;
        if (bit.getWidth() > bit.getHeight()) {
            landscape = true;
        }
        // Scales the long side of the quarter-size bitmap to the display's long side. For example,
        // 1000x750 on a 1920 px display gives a factor of 1.92 and a 1920x1440 result. No rotation
        // is applied; the copied orientation tag keeps the image's display direction.
        float scale_factor = 0;

        if (landscape) {
            scale_factor = (float) TARGET_IMAGE_SIZE_WIDTH / (float) bit.getWidth();
        } else {
            scale_factor = (float) TARGET_IMAGE_SIZE_WIDTH / (float) bit.getHeight();
        }
        matrix.postScale(scale_factor, scale_factor);

        Bitmap reducedBitmap = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, true);


        bit.recycle();

        //overwrite the source file with the reduced image
        OutputStream fOut = null;
        File sourceFile = new File(filepath);
        String secondary_sd = System.getenv("SECONDARY_STORAGE");
        boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // On Lollipop and later, a path on the secondary card is written through the stored
        // document tree. If no DocumentFile resolves, fOut stays null and the method returns
        // false.
        if (lollipop && secondary_sd != null && filepath.startsWith(secondary_sd)) {
            DocumentFile file = getDocumentFile(sourceFile, false, context);
            if (file != null) {
                fOut = context.getContentResolver().openOutputStream(file.getUri());
            }
        } else {
            fOut = new FileOutputStream(sourceFile);
        }

        if (fOut != null) {
            reducedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
            fOut.flush();
            fOut.close();
            //exif copy
            ei = new ExifInterface(filepath);
            if (exifOrientation != null) ei.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
            if (gpsLatitude != null) ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gpsLatitude);
            if (gpsLatitudeRef != null) ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, gpsLatitudeRef);
            if (gpsLongitude != null) ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gpsLongitude);
            if (gpsLongitudeRef != null) ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, gpsLongitudeRef);
            if (gpsDatestamp != null) ei.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, gpsDatestamp);
            if (gpsTimestamp != null) ei.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTimestamp);
            if (gpsAltitude != null) ei.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, gpsAltitude);
            if (gpsAltitudeRef != null) ei.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, gpsAltitudeRef);
            if (gpsProcessingMethod != null) ei.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, gpsProcessingMethod);
            if (exifDate != null) ei.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
            // The stored length and width are the dimensions of the written bitmap.
            ei.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "" + reducedBitmap.getHeight());
            ei.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "" + reducedBitmap.getWidth());
            ei.saveAttributes();

            //let media store scan the new version
            String[] paths = new String[1];
            paths[0] = filepath;
            MediaScannerConnection.scanFile(context, paths, null, null);
            return true;
        } else return false;

    }


    /**
     * Chooses the document-tree route for paths on the secondary card under Lollipop or later, and
     * the media store or File route otherwise. Success is judged only by whether the path still
     * exists afterwards, not by either helper's result.
     */
    public static boolean deleteFile(String path, Context context) {
        String secondary_sd = System.getenv("SECONDARY_STORAGE");
        boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if (lollipop && secondary_sd != null && path.startsWith(secondary_sd)) {
            deleteLollipop(path, context);
        } else {
            deleteFileStandard(path, context);
        }

        File sourceFile = new File(path);

        return !sourceFile.exists();
    }

    /**
     * Delete a file through the media store, or directly if the media store does not know it.
     *
     * @param path The file to be deleted.
     */
    private static void deleteFileStandard(String path, Context context) {
        // Set up a projection that specifies the columns from the database we will access
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media._ID,
        };

        // Define a where clause
        String selection = MediaStore.Video.Media.DATA + " = ?";
        // Looks for the row in the image table whose data column equals the path exactly.
        String[] selectionArgs = {path};

        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();

        // Submit the query and get a Cursor object back.
        Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);

        // If the image table has a row for the path, it is deleted by its content URI. Paths with
        // no row there, such as videos, are deleted through File and then rescanned.
        if (c.moveToFirst()) {
            long id = c.getLong(c
                    .getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            contentResolver.delete(deleteUri, null, null);
        } else {
            // File not found in media store DB, try to delete directly
            File sourceFile = new File(path);
            sourceFile.delete();
            //let media store scan the new version
            String[] paths = new String[1];
            paths[0] = path;
            MediaScannerConnection.scanFile(context, paths, null, null);
        }

        c.close();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean deleteLollipop(String path, Context context) {
        File sourceFile = new File(path);
        boolean deleted = false;
        DocumentFile file = getDocumentFile(sourceFile, false, context);
        if (file != null) {
            Log.d("delete", file.getName() + " " + file.canWrite());
            deleted = file.delete();
            if (deleted) {
                //let media store scan the new version
                String[] paths = new String[1];
                paths[0] = path;
                MediaScannerConnection.scanFile(context, paths, null, null);
            }
        }
        return deleted;
    }


    /**
     * Get a DocumentFile corresponding to the given file (for writing on ExtSdCard on Android 5). If the file is not
     * existing, it is created.
     *
     * @param file        The file.
     * @param isDirectory Flag indicating if the file should be a directory.
     * @return The DocumentFile
     */
    public static DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {
        String baseFolder = getExtSdCardFolder(file, context);

        if (baseFolder == null) {
            return null;
        }

        String relativePath = null;
        try {
            String fullPath = file.getCanonicalPath();
            // The +1 skips the separator after the base folder, so the relative path has no
            // leading slash.
            relativePath = fullPath.substring(baseFolder.length() + 1);
        } catch (IOException e) {
            return null;
        }

        SharedPreferences settings = context.getSharedPreferences("gcsPrefsFile", Context.MODE_PRIVATE);
        String uri = settings.getString("sdCardUri", null);
        // start with root of SD card and then parse through document tree.

        if (uri == null) return null;
        Uri treeUri = Uri.parse(uri);
        DocumentFile document = null;

        try {
            document = DocumentFile.fromTreeUri(context, treeUri);
            // The regex "\\/" matches a single slash.
            String[] parts = relativePath.split("\\/");
            for (int i = 0; i < parts.length; i++) {
                DocumentFile nextDocument = document.findFile(parts[i]);

                if (nextDocument == null) {

                    if ((i < parts.length - 1) || isDirectory) {
                        nextDocument = document.createDirectory(parts[i]);
                    } else {
                        nextDocument = document.createFile("image", parts[i]);
                    }
                }
                document = nextDocument;
            }
        } catch (Exception e) {
            document = null;
        }
        return document;
    }


    /**
     * Get the folder of ExtSdCard. This folder is usually the parent folder of an absolute file, that reside in the
     * external sd card. Note that this path is valid only for ExtSdCard on Android 5.
     *
     * @param file File that reside in ExtSdCard.
     * @return The folder, null if the given file does not reside in an ExtSdCard.
     */


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getExtSdCardFolder(File file, Context context) {
        // Returns the first card root that is a string prefix of the file's canonical path.
        String[] extSdPaths = getExtSdCardPaths(context);
        try {
            for (int i = 0; i < extSdPaths.length; i++) {
                if (file.getCanonicalPath().startsWith(extSdPaths[i])) {
                    return extSdPaths[i];
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }


    /**
     * Get a list of external SD card paths. (Kitkat or higher.)
     *
     * @return A list of external SD card paths.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String[] getExtSdCardPaths(Context context) {
        List<String> paths = new ArrayList<>();
        for (File file : context.getExternalFilesDirs("external")) {
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    Log.w("TAG", "Unexpected external file dir: " + file.getAbsolutePath());
                } else {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        // Keep non-canonical path.
                    }
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new String[0]);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean deleteFileViaContentProvider(String fullname, Context context) {
        boolean deleted = false;
        Uri uri = getFileUri(context, fullname);
        if (uri != null) {
            try {
                File sourceFile = new File(fullname);
                sourceFile.delete();
                //let media store scan the new version
                String[] paths = new String[1];
                paths[0] = fullname;
                MediaScannerConnection.scanFile(context, paths, null, null);
                deleted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deleted;
    }


    /**
     * Get the URI of a file for a ContentProvider.
     *
     * @param fullname File name including path.
     * @return The URI (content://...) of the file, may be be null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Uri getFileUri(Context context, String fullname) {
        Uri result = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                result = null;
            } else {
                result = MediaStore.Files.getContentUri("external");
                String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA};
                String selection = MediaStore.Files.FileColumns.DATA + " = ? ";
                String[] selArgs = {fullname};
                String sort = MediaStore.Files.FileColumns._ID;
                Cursor cursor = contentResolver.query(result, projection, selection, selArgs, sort);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            int dataindex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                            String data = cursor.getString(dataindex);
                            if (data.equals(fullname)) {
                                int idindex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                                long id = cursor.getLong(idindex);
                                result = MediaStore.Files.getContentUri("external", id);
                            } else {
                                result = null;
                            }
                        } else {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, fullname);
                            result = MediaStore.Files.getContentUri("external");
                            result = contentResolver.insert(result, values);
                        }
                    } catch (Throwable t) {
                        result = null;
                    }
                    cursor.close();
                }
            }
        } catch (Throwable t) {
            result = null;
        }
        return result;
    }
}
