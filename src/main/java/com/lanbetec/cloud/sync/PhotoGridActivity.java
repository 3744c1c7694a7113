/*
 * Splits the paths it receives into photos and videos, shows each set in its own grid, and keeps a
 * position-keyed state map per grid that the matching adapter receives. refreshSynced runs on
 * every resume and after removeVideo, and marks positions whose path is in the synced-files store
 * as IMAGE_SYNCED. The sync button collects the photo positions marked IMAGE_TO_SYNC and hands
 * their paths to UploadActivity, so the marks are refreshed by the resume that follows its return.
 */
package com.lanbetec.cloud.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.lanbetec.cloud.sync.adapter.GalleryPhotoAdapter;
import com.lanbetec.cloud.sync.adapter.GalleryVideoAdapter;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a folder's photos and videos. Photos chosen for sync are marked IMAGE_TO_SYNC and
 * uploaded ones IMAGE_SYNCED, keyed by their position in the grid.
 */
public class PhotoGridActivity extends Activity {
    public static final int IMAGE_TO_SYNC = 1;
    public static final int IMAGE_SYNCED = 2;

    private ArrayList<String> photoUrls = new ArrayList<String>();
    private ArrayList<String> videoUrls = new ArrayList<String>();
    /**
     * Keys are grid positions, not paths, so a key stays correct only while the matching URL list
     * keeps its order and length.
     */
    private Map<Integer, Integer> selectedImages = new HashMap<Integer, Integer>();
    private Map<Integer, Integer> selectedVideos = new HashMap<Integer, Integer>();
    private GalleryPhotoAdapter photoAdapter;
    private GalleryVideoAdapter videoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_grid);
        ArrayList<String> urls = getIntent().getStringArrayListExtra("imageUrls");
        // Falls back to the "videoUrls" extra; either list is then sorted by file type, so photos
        // in it still land in the photo grid.
        if (urls == null) {
            urls = getIntent().getStringArrayListExtra("videoUrls");
        }
        for (String src : urls) {
            if (ImageUtils.isVideoFileType(src)) {
                videoUrls.add(src);
            } else {
                photoUrls.add(src);
            }
        }
        photoAdapter = new GalleryPhotoAdapter(this, photoUrls, selectedImages);
        videoAdapter = new GalleryVideoAdapter(this, videoUrls, selectedVideos);
        ((GridView) findViewById(R.id.photo_grid)).setAdapter(photoAdapter);
        ((GridView) findViewById(R.id.video_grid)).setAdapter(videoAdapter);
        findViewById(R.id.sync_selected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncSelected();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks what has been uploaded since, for example after returning from UploadActivity.
        refreshSynced();
    }

    private void refreshSynced() {
        Map<String, String> uploadedFiles;
        try {
            uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, this);
        } catch (Exception e) {
            // An unreadable store counts as nothing uploaded, so the loops below clear every
            // IMAGE_SYNCED mark.
            uploadedFiles = new HashMap<String, String>();
        }
        for (int i = 0; i < photoUrls.size(); i++) {
            // A stored photo becomes IMAGE_SYNCED, and an IMAGE_SYNCED position whose path has
            // left the store is cleared; IMAGE_TO_SYNC marks are left alone, so selections survive
            // a resume.
            if (uploadedFiles.get(photoUrls.get(i)) != null) {
                selectedImages.put(i, IMAGE_SYNCED);
            } else if (selectedImages.get(i) != null && selectedImages.get(i) == IMAGE_SYNCED) {
                selectedImages.remove(i);
            }
        }
        // Video marks are rebuilt from scratch because removeVideo shifts later positions, and old
        // keys would point at the wrong videos.
        selectedVideos.clear();
        for (int i = 0; i < videoUrls.size(); i++) {
            if (uploadedFiles.get(videoUrls.get(i)) != null) {
                selectedVideos.put(i, IMAGE_SYNCED);
            }
        }
        photoAdapter.notifyDataSetChanged();
        videoAdapter.notifyDataSetChanged();
    }

    private void syncSelected() {
        ArrayList<String> toSync = new ArrayList<String>();
        for (int i = 0; i < photoUrls.size(); i++) {
            // The null check comes first because comparing with == unboxes the Integer, and a null
            // entry would throw.
            if (selectedImages.get(i) != null && selectedImages.get(i) == IMAGE_TO_SYNC) {
                toSync.add(photoUrls.get(i));
            }
        }
        if (toSync.isEmpty()) {
            Utils.showToast(this, "Tap the photos to sync first.");
        } else {
            Intent intent = new Intent(getBaseContext(), UploadActivity.class);
            intent.putStringArrayListExtra("imageUrls", toSync);
            startActivityForResult(intent, MainActivity.REQUEST_UPLOAD);
        }
    }

    /** Drops a deleted video from the grid. */
    public void removeVideo(String src) {
        // Removes by value, so only the first matching path goes and every later video moves up
        // one position before the marks are rebuilt.
        videoUrls.remove(src);
        refreshSynced();
    }
}
