/*
 * Shows each local media folder as a row with its name, uploaded-to-total counts for photos and
 * videos, an Auto Sync checkbox and a strip of up to four overlapping thumbnails. Rows come from
 * imageMap in key-set order. Counts are checked against the synced-files map, which the
 * constructor reads once. Ticking a checkbox stores a per-folder flag in the autosync preferences
 * and, once an upload folder and an account are set, schedules the sync alarms. Tapping the
 * thumbnail strip opens PhotoGridActivity with that folder's file paths, and built strips are kept
 * in an LRU cache keyed by row position.
 */
package com.lanbetec.cloud.sync.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.PhotoGridActivity;
import com.lanbetec.cloud.sync.R;
import com.lanbetec.cloud.sync.task.AlarmReceiver;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutosyncFolderAdapter extends BaseAdapter {

    private MainActivity parentActivity;
    private Context context;

    /**
     * Maps a path string, whose last segment is shown as the folder name, to the file paths listed
     * in that folder's row; getView picks entries by the key set's iteration order.
     */
    private Map<String, ArrayList<String>> imageMap;
    /**
     * Synced-files map from Utils; only whether a path has a non-null value matters here, and the
     * constructor guarantees the map itself is never null.
     */
    private Map<String, String> uploadedFiles;

    private SharedPreferences autoSyncPrefs;
    private SharedPreferences appSettings;
    private SharedPreferences generalPrefs;
    /**
     * Read once from the default preferences; when true, every checkbox is shown ticked and cannot
     * be clicked, so per-folder flags are left unchanged.
     */
    private boolean syncAll;
    public static final String AUTOSYNC_PREFS_NAME = "autosyncPrefsFile";
    /**
     * Side length in pixels of the front thumbnail; the strip bitmap is this tall and
     * bitmapMultiple times as wide.
     */
    private int imageViewSize;

    /**
     * Strip width as a multiple of imageViewSize; raised to 4.0 in landscape together with
     * overlapPercentage.
     */
    private float bitmapMultiple = 2.5f;
    /**
     * Horizontal step between thumbnails as a fraction of imageViewSize, so 0.5 shifts each one by
     * half a thumbnail.
     */
    private float overlapPercentage = .5f;


    /**
     * Strips keyed by the row position as a string, with the size measured in bytes.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    public AutosyncFolderAdapter(MainActivity activity, Map<String, ArrayList<String>> imageFileMap) {
        this.parentActivity = activity;
        this.context = activity.getBaseContext();
        this.imageMap = imageFileMap;
        // A failed read leaves uploadedFiles null, and the check below turns that into an empty
        // map so later lookups need no null checks.
        try {
            uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES,
                    this.context);
        } catch (Exception ex) {
            // This is likely because we don't have any uploaded files yet.
        }
        if (uploadedFiles == null) {
            uploadedFiles = new HashMap<String, String>();
        }
        generalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        appSettings = context.getSharedPreferences(
                "gcsPrefsFile", Context.MODE_PRIVATE);
        autoSyncPrefs = context.getSharedPreferences(AUTOSYNC_PREFS_NAME,
                Context.MODE_PRIVATE);
        // A third of the short side minus 2; for example, a 720 px short side gives 720/3 - 2 =
        // 238 px.
        imageViewSize = (Utils.getShortSide(context)/3)-2;

        // Landscape widens each strip: at 238 px the strip grows from 595 to 952 px wide, and
        // thumbnails step 190 px instead of 119.
        if( context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            overlapPercentage = 0.8f;
            bitmapMultiple=4.0f;
        }

        // getMemoryClass is the per-app heap limit in megabytes; an eighth of it, in bytes, bounds
        // the cache, so 64 MB gives 8,388,608 bytes.
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        final int cacheSize = 1024 * 1024 * memClass / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        syncAll = generalPrefs.getBoolean("syncAll", false);
    }

    @Override
    public int getCount() {
        // One row per key in imageMap.
        return imageMap.keySet().size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The counts are computed on every call but only used when a new row is built below; a
        // reused row keeps the text it was built with.
        int uploadedPhotos = 0;
        int uploadedVideos = 0;
        int videoCount = 0;
        // keySet().toArray() is rebuilt on each call and indexed by position, which relies on the
        // map iterating its keys in the same order every time.
        List<String> fileNames = imageMap.get(imageMap.keySet().toArray()[position]);
        // uploadedPhotos counts every listed path with a synced entry, videos included; the photo
        // label later subtracts uploadedVideos.
        for (String fileName: fileNames) {
            if (uploadedFiles.get(fileName) != null) {
                uploadedPhotos++;
            }
        }

        // this is a little hack to determine the # of videos in a folder
        if (fileNames.size() > 0) {
            // The folder is taken to be the parent of the first listed file, and all its entries
            // are scanned for video types; listFiles returns null for an unreadable directory,
            // which leaves both video counts at 0.
            File file = new File(fileNames.get(0));
            File[] files = file.getParentFile().listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (ImageUtils.isVideoFileType(files[i].getAbsolutePath())) {
                        videoCount++;
                        if (uploadedFiles.get(files[i].getAbsolutePath()) != null) {
                            uploadedVideos++;
                        }
                    }
                }
            }
        }

        LinearLayout layout = null;

        // reuse the recycled view only if it was built for this position
        if (convertView != null) {
            layout = (LinearLayout) convertView;
            // The tag stores the position the row was built for; a row from another position is
            // discarded because its contents are fixed at build time.
            if ((Integer)layout.getTag() != position) {
                layout = null;
            }
        }

        if (layout == null) {
            // We have to build the entire view
            layout = new LinearLayout(context);
            layout.setTag(position);

            LinearLayout linearLayout = new LinearLayout(context);
            LinearLayout photoLayout = new LinearLayout(context);
            LinearLayout videoLayout = new LinearLayout(context);

            // init
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(0, 0, 10, 0);

            String fileName = (String) imageMap.keySet().toArray()[position];
            // Shows only the text after the last slash, so a key ending in /DCIM/Camera displays
            // Camera; a key with no slash is shown whole, because lastIndexOf returns -1.
            String display = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());

            DisplayMetrics metrics = new DisplayMetrics();
            parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Density times 100 becomes the label width in pixels, so a density of 2.0 gives a 200
            // px wide folder name.
            int logicalDensity = (int)(metrics.density * 100);

            TextView folderNameText = new TextView(context);
            folderNameText.setText(display);
            folderNameText.setPadding(0, 0, 0, 3);
            folderNameText.setLayoutParams(new ViewGroup.LayoutParams(logicalDensity, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(folderNameText);

            Drawable d = context.getApplicationContext().getResources().getDrawable(R.drawable.folder_icon2);
            ImageView folderIcon = new ImageView(context);
            folderIcon.setImageDrawable(d);

            Drawable dv = context.getResources().getDrawable(R.drawable.folder_video);
            ImageView videoIcon = new ImageView(context);
            videoIcon.setImageDrawable(dv);

            TextView photo = new TextView(context);
            // Example: 10 listed paths with 7 synced, in a folder holding 2 videos of which 1 is
            // synced, shows 6/8 for photos and 1/2 for videos.
            photo.setText(uploadedPhotos - uploadedVideos + "/" + (fileNames.size() - videoCount));
            photo.setPadding(5,0,5,0);

            TextView video = new TextView(context);
            video.setText(uploadedVideos + "/" + videoCount);
            video.setPadding(5,0,5,0);

            photoLayout.addView(folderIcon);
            photoLayout.addView(photo);

            videoLayout.addView(videoIcon);
            videoLayout.addView(video);

            linearLayout.addView(photoLayout);
            linearLayout.addView(videoLayout);

            LinearLayout checkboxLayout = new LinearLayout(context);
            checkboxLayout.setOrientation(LinearLayout.HORIZONTAL);
            // add the checkbox
            TextView autoSyncLabel = new TextView(context);
            autoSyncLabel.setText("Auto Sync");
            autoSyncLabel.setPadding(5,0,5,0);
            checkboxLayout.addView(autoSyncLabel);
            CheckBox syncCheck = new CheckBox(context);
            // The checkbox carries the imageMap key, which the listener uses as the autosync
            // preference key.
            syncCheck.setTag(fileName);
            syncCheck.setOnClickListener(mCheckboxListener);
            // With syncAll the box is forced on and made unclickable, so its listener never runs
            // and the stored flags stay as they were.
            if (syncAll){
                syncCheck.setChecked(true);
                syncCheck.setClickable(false);
            } else {
                syncCheck.setChecked(autoSyncPrefs.getBoolean(fileName, false));
            }
            checkboxLayout.addView(syncCheck);

            linearLayout.addView(checkboxLayout);

            // A cache hit reuses the strip built earlier for this position without reloading any
            // thumbnails.
            Bitmap bmOverlay = mMemoryCache.get(position + "");
            if (bmOverlay == null) {
                bmOverlay = Bitmap.createBitmap((int)(imageViewSize * bitmapMultiple),
                        imageViewSize, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bmOverlay);

                // draw up to the first 4 thumbnails, overlapping
                for (int i = 3; i >= 0; i--) {
                    if (i < fileNames.size()) {
                        Bitmap bm = null;
                        String fPath = fileNames.get(i);
                        if (!ImageUtils.isVideoFileType(fPath)) {
                            bm = ImageUtils.loadThumbnailBitmap(fPath, parentActivity, true);
                        } else {
                            bm = ImageUtils.loadThumbnailBitmap(fPath, parentActivity, true);
                        }

                        if (bmOverlay == null) {
                            bmOverlay = Bitmap.createBitmap(bm.getWidth() * 4, bm.getHeight(), bm.getConfig());
                            canvas = new Canvas(bmOverlay);
                        }

                        // Step i shifts right by margin*i and down by padding*i, and shrinks by
                        // 2*padding*i; in portrait at 238 px, margin is 119 and padding is 9, so
                        // i=3 draws a 184 px square at (357, 27).
                        int margin = (int) (imageViewSize * overlapPercentage);
                        int padding = (int) (imageViewSize * .04);
                        // A file with no thumbnail gets the bundled placeholder, so every slot up
                        // to the file count is filled.
                        if (bm == null) {
                            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail);
                        }
                        canvas.drawBitmap(Bitmap.createScaledBitmap(bm, imageViewSize - (padding) * i * 2, imageViewSize - (padding) * i * 2, false),
                                margin * i, (padding) * i, null);
                    }
                }
                // The finished strip is stored under the position key.
                mMemoryCache.put(position + "", bmOverlay);
            }

            // to make onclick easy, used to tag the imageview
            HashMap<String, Object> tag = new HashMap<String, Object>();
            // fileNames is the ArrayList held in imageMap, so the gallery listener can cast it
            // back to ArrayList.
            tag.put("imageUrls", fileNames);

            layout.addView(linearLayout);

            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bmOverlay);
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setTag(tag);
            imageView.setOnClickListener(mGalleryListener);

            layout.addView(imageView);
        }

        return layout;
    }

    /**
     * Handles a tap on an Auto Sync box; the flag can only stay on once an upload folder id and an
     * account are both set.
     */
    private View.OnClickListener mCheckboxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            String rootUpload = appSettings.getString(
                    "Drive Sync Images", null);
            // Falls back to the synced-files map when the preferences lack the upload folder; a
            // read failure is ignored and leaves rootUpload null.
            if (rootUpload == null) {
                try {
                    Map<String, String> uploads = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES,
                            context);
                    rootUpload = uploads.get("Drive Sync Images");
                } catch (Exception e) {
                }
            }

            String account = appSettings.getString("accountName", null);
            // The folder check runs first, so when both values are missing only the folder alert
            // appears.
            if (rootUpload == null) {
                Utils.showFolderSelectAlert(parentActivity, "Upload Folder Not Selected",
                        "You must select an upload folder before auto sync can be enabled.");
                cb.setChecked(false);
            } else if (account == null) {
                Utils.showAlert(parentActivity, "Enable Auto Sync Error",
                        "You must select a Google account before auto sync can be enabled.");
                cb.setChecked(false);
            }

            // The box state is read after the checks above, so a refused enable stores false for
            // this folder.
            boolean checked = cb.isChecked();
            String fileName = (String) cb.getTag();

            SharedPreferences.Editor e = autoSyncPrefs.edit();
            e.putBoolean(fileName, checked);
            e.commit();

            // Only enabling triggers scheduling; unticking just stores false and makes no alarm
            // call.
            if (checked) {
                // if it's actually checked and we have the proper values
                AlarmReceiver.scheduleAlarms(parentActivity.getApplicationContext(), false);
            }
        }
    };

    /**
     * Opens the photo grid for a row's thumbnail strip, passing the file paths stored in the
     * view's tag under imageUrls.
     */
    private View.OnClickListener mGalleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map<String, Object> tag = (HashMap<String, Object>)v.getTag();
            ArrayList<String> image_urls = (ArrayList<String>) tag.get("imageUrls");
            Intent intent = new Intent(context, PhotoGridActivity.class);
            intent.putStringArrayListExtra("imageUrls", image_urls);
            parentActivity.startActivity(intent);
        }
    };

}
