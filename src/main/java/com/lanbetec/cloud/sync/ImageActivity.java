/*
 * Shows the photo at the "position" extra of the "imageUrls" path list, decoded by ImageUtils, in
 * a plain ImageView that fills the whole screen.
 */
package com.lanbetec.cloud.sync;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.lanbetec.cloud.sync.utils.ImageUtils;

import java.util.ArrayList;

/** Shows one photo of a folder full size. */
public class ImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("imageUrls");
        // Without a "position" extra, the first path of the list is shown.
        int position = getIntent().getIntExtra("position", 0);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(ImageUtils.decodeBitmap(imageUrls.get(position), this));
        setContentView(imageView);
    }
}
