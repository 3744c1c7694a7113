package com.lanbetec.cloud.sync.adapter;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.PhotoGridActivity;
import com.lanbetec.cloud.sync.R;
import com.lanbetec.cloud.sync.UploadActivity;
import com.lanbetec.cloud.sync.task.AutoDownloadTask;
import com.lanbetec.cloud.sync.task.AutoSyncTask;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>GalleryFolderAdapter</code> is responsible for displaying the folder
 * selection portion of the app.  It displays folder names, number of items 
 * in individual folders (photos/videos), number of synced files per folder,
 * a bitmap thumbnail of the folder (made up of the first 4 files in the
 * folder), and a button to sync the folder in question.  Clicking the
 * thumbnail shows the gallery for the folder.
 * 
 * It also caches some bitmapped data in a {@link LruCache} object to improve
 * view rendering performance.
 */
public class GalleryFolderAdapter extends BaseAdapter {

	/**
	 * Bitmap multiplier
	 */
	private float bitmapMultiple = 2.5f;

	/**
	 * Percentage of overlapping when drawing bitmaps to a canvas (for the
	 * potrait orientation)
	 */
	private float overlapPercentage = .5f;

	/**
	 * An <code>OnClickListener</code> for dialog buttons; it takes no action.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}

		}
	};

	/**
	 * An <code>OnClickListener</code> implementation to handle button click
	 * events from the sync buttons.
	 */
	private View.OnClickListener mSyncListener = new View.OnClickListener() {

		@Override
		public void onClick(final View button) {

			// make sure we aren't running an sync tasks.
			if (AutoSyncTask.isRunning || AutoDownloadTask.isRunning) {
				Utils.showAlert(parentActivity, "Auto Sync Task Running",
						"An auto sync task is currently running.  You can't perform a manual upload "
						+ "until the auto sync task is complete.");
			}

			// make sure we aren't running any sync operations
			else if (UploadActivity.isSyncTaskActive()) {
				Utils.showAlert(parentActivity, "Sync Task Running",
						"A sync task is currently running.  You can't perform another manual "
						+ "upload until the sync task is complete.");
			} else {
				Map<String, Object> tag = (Map<String, Object>) button.getTag();
				ArrayList<String> imageUrls = (ArrayList<String>) tag
						.get("imageUrls");
				final String subFolderName = (String) tag.get("subFolderName");
				int unsyncedCount = (Integer) tag.get("unsyncedCount");
				double megabytes = (Double) tag.get("megabytes");
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						parentActivity);

				StringBuffer msg = new StringBuffer();
				msg.append("Would you like to sync the folder " + subFolderName
						+ "?\n\n");
				msg.append("Unsynced Files: " + unsyncedCount + "\n");
				msg.append("Total size: "
						+ String.format("%.2f", megabytes) + " MB");

				ConnectivityManager conMan = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobileInfo = conMan
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// Devices without a mobile radio return no mobile NetworkInfo, and this is treated
				// as disconnected.
				NetworkInfo.State mobile = mobileInfo != null ? mobileInfo
						.getState() : NetworkInfo.State.DISCONNECTED;

				NetworkInfo wifiInfo = conMan
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Devices without Wi-Fi hardware likewise return no Wi-Fi NetworkInfo.
				NetworkInfo.State wifi = wifiInfo != null ? wifiInfo
						.getState() : NetworkInfo.State.DISCONNECTED;

				boolean hasMobile = false;
				boolean hasWifi = false;

				// CONNECTING counts as available, so the dialog can appear before the link is
				// fully up.
				if (mobile == NetworkInfo.State.CONNECTED
						|| mobile == NetworkInfo.State.CONNECTING) {
					hasMobile = true;
				}

				if (wifi == NetworkInfo.State.CONNECTED
						|| wifi == NetworkInfo.State.CONNECTING) {
					hasWifi = true;
				}

				if (!hasWifi) {
					msg.append("\n\nWarning: you are not connected to a Wifi network, "
							+ "data charges may apply.");
				}

				builder.setTitle("Confirm Sync");
				builder.setMessage(msg);

				// if the user clicks yes, start the upload activity.
				final Intent intent = new Intent(parentActivity.getBaseContext(),
						UploadActivity.class);

				// Only the unsynced files collected in getPhotoView are passed on, not the whole
				// folder.
				intent.putStringArrayListExtra("imageUrls", imageUrls);

				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								// The upload is started for a result so that the parent activity
								// is told when it finishes.
								parentActivity.startActivityForResult(intent, MainActivity.REQUEST_UPLOAD);
								dialog.dismiss();
							}
						});

				// if the user clicks no, dismiss the dialog
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								dialog.dismiss();
							}
						});

				AlertDialog alert = builder.create();

				// When the preference has never been set, syncing is allowed on wifi only.
				boolean wifiOnly = prefs.getBoolean("wifiOnly", true);

				// The check for no network at all comes before the wifi-only check, so a device
				// with no connection gets the more specific message.
				if (!hasMobile && !hasWifi) {
					Utils.showAlert(parentActivity, "No Network Connectivity",
							"You are not currently connected to mobile data or wifi.");
				} else if (!hasWifi && wifiOnly) {
					Utils.showAlert(parentActivity, "Wifi Only Selected",
							"You are not currently not connected to a wifi network.");
				} else {
					alert.show();
				}
			}
		}
	};

	/**
	 * The listener for the gallery buttons.  Sends the gallery button clicks
	 * to the {@link PhotoGridActivity} activity to display a gallery.
	 */
	private View.OnClickListener mGalleryListener = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {
			Map<String, Object> tag = (Map<String, Object>) view.getTag();
			ArrayList<String> imageUrls = (ArrayList<String>) tag
					.get("imageUrls");
			Intent intent = new Intent(parentActivity.getBaseContext(),
					PhotoGridActivity.class);
			intent.putStringArrayListExtra("imageUrls", imageUrls);
			parentActivity.startActivity(intent);
		}

	};

	/**
	 * The video listener for the gallery buttons. Sends the video gallery button
	 * clicks to the {@link PhotoGridActivity} activity to display a video gallery.
	 */
	private View.OnClickListener mVideoListener = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {
			Map<String, Object> tag = (Map<String, Object>) view.getTag();
			ArrayList<String> videoUrls = (ArrayList<String>) tag
					.get("videoUrls");
			Intent intent = new Intent(parentActivity.getBaseContext(),
					PhotoGridActivity.class);
			intent.putStringArrayListExtra("videoUrls", videoUrls);
			parentActivity.startActivity(intent);
		}

	};

	/**
	 * The base context of the parent activity
	 */
	private Context context;

	/**
	 * A map of folder names to file lists.  Each key is a folder path and
	 * the value is an ArrayList containing all the urls in that folder.
	 */
	private Map<String, ArrayList<String>> imageMap;

	/**
	 * All video files
	 */
	private ArrayList<String> videoList;

	/**
	 * Handle to the parent activity.
	 */
	private MainActivity parentActivity;

	/**
	 * Contains all the uploaded files, keyed by the file's url.  This is used
	 * to determine which files have already been synced.
	 */
	private Map<String, String> uploadedFiles;

	/**
	 * The size of the thumbnail image views
	 */
	private int imageViewSize;

	/**
	 * Handle to the shared preferences
	 */
	private SharedPreferences prefs;

	/**
	 * This LruCache will allow us to cache the image thumbnails in memory
	 * and improve our rendering performance.  It works by assigning the
	 * folderPosition to a Bitmap object--the key to this cache is the 
	 * folderPosition so we award the Bitmap thumbnail to the correct
	 * folder.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Represents the button width
	 */
	private int buttonWidth;

	/**
	 * GalleryFolderAdapter constructor
	 * @param parentActivity the activity hosting this adapter
	 * @param imageMap folder paths mapped to the files they contain
	 * @param videoList all video files
	 */
	public GalleryFolderAdapter(final MainActivity parentActivity,
			final Map<String, ArrayList<String>> imageMap, final ArrayList<String> videoList) {
		this.context = parentActivity.getBaseContext();
		this.imageMap = imageMap;
		this.videoList = videoList;
		this.parentActivity = parentActivity;

		try {
			// A failure to read the synced-files record is ignored, and every file is then treated
			// as unsynced.
			uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES,
					parentActivity);
		} catch (final Exception e) {
			// No synced files, we can ignore.
		}

		// This also covers the case where deserialization returns null, so uploadedFiles is never
		// null after construction.
		if (uploadedFiles == null) {
			uploadedFiles = new HashMap<String, String>();
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);

		// setting the imageViewSize
		imageViewSize = Utils.getShortSide(context) / 3 - 2;

		// In landscape the strip is wider (4x instead of 2.5x) and the thumbnails spread further
		// apart (80% of a thumbnail width instead of 50%).
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			overlapPercentage = .8f;
			bitmapMultiple = 4f;
		}

		// Get the memory class of this device
		final int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Use one eighth of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(final String key, final Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		DisplayMetrics metrics = new DisplayMetrics();
		parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// This is 100 dp in pixels. At a density of 2.0 that gives 200 px, which is also the width
		// of the folder label.
		buttonWidth = (int)(metrics.density * 100F);
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		// Only image folders are counted here.
		return imageMap.keySet().size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(final int position) {
		return position;
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@SuppressWarnings("unused")
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {

		View view;
		if (position < imageMap.size()) {
			// The folder for a position is the key at that index in the map's iteration order.
			// This order must stay the same between calls, or rows, thumbnails and the
			// position-keyed cache entries will no longer match.
			List<String> imageUrls = imageMap.get(imageMap.keySet().toArray()[position]);
			view =  getPhotoView(imageUrls, position, convertView);
		} else {
			view = getVideoView(videoList, position, convertView);
		}

		return view;
	}

	private View getPhotoView(final List<String> imageUrls, final int position, final View convertView) {
		int uploadedPhotoCount = 0;
		for (final String imageUrl : imageUrls) {
			if (uploadedFiles.get(imageUrl) != null) {
				uploadedPhotoCount++;
			}
		}

		int videoCount = 0;
		int uploadedVideoCount = 0;
		// An empty folder has no first file whose parent could be listed, so its video counts stay
		// 0.
		if (imageUrls.size() > 0) {
			File[] files = new File(imageUrls.get(0)).getParentFile().listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (ImageUtils.isVideoFileType(files[i].getAbsolutePath())) {
						videoCount++;
						if (uploadedFiles.get(files[i].getAbsolutePath()) != null) {
							uploadedVideoCount++;
						}
					}
				}
			}
		}

		List<String> unsyncedImageUrls = new ArrayList<String>();

		LinearLayout parentLayout = null;
		// check if we can recycle the View

		if (convertView != null) {
			parentLayout = (LinearLayout) convertView;
			Integer pos = (Integer) parentLayout.getTag();
			// The recycled view is reused only when it was built for this same position; otherwise
			// a new view is built from scratch. The Integer tag is unboxed for the comparison, so
			// values are compared, not references.
			if (pos != position) {
				parentLayout = null;
			}
		}

		// if we couldn't recycle the view, create a new one

		if (parentLayout == null) {
			// Initialize the Main LinearLayout.
			parentLayout = new LinearLayout(context);
			parentLayout.setTag(position);

			LinearLayout folderLayout = new LinearLayout(context);
			LinearLayout photoCountLayout = new LinearLayout(context);
			LinearLayout videoCountLayout = new LinearLayout(context);
			folderLayout.setOrientation(LinearLayout.VERTICAL);
			folderLayout.setPadding(0, 0, 10, 0);

			// This uses the same index-into-key-set lookup as getView, so the label and the file
			// list come from the same folder.
			String folderName = (String) imageMap.keySet().toArray()[position];
			// The name after the last "/" is used; a path with no "/" is shown in full.
			String subfolderName = folderName.substring(
					folderName.lastIndexOf("/") + 1, folderName.length());
			// folderLabel is the TextView label for the folder name
			TextView folderLabel = new TextView(context);
			folderLabel.setText(subfolderName);
			folderLabel.setPadding(0, 0, 0, 3);
			folderLabel.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

			folderLayout.addView(folderLabel);

			Drawable d = context.getApplicationContext().getResources()
					.getDrawable(R.drawable.folder_icon2);

			ImageView folderIcon = new ImageView(context);
			folderIcon.setImageDrawable(d);

			Drawable dv = context.getResources().getDrawable(R.drawable.folder_video);
			ImageView videoIcon = new ImageView(context);
			videoIcon.setImageDrawable(dv);

			TextView photoCountLabel = new TextView(context);
			// imageUrls may include the folder's videos, so video totals are subtracted to get
			// photo-only figures. The video counts come from listing the directory of the first
			// file, not from imageUrls.
			photoCountLabel.setText((uploadedPhotoCount - uploadedVideoCount) + "/"
					+ (imageUrls.size() - videoCount));
			photoCountLabel.setPadding(5, 0, 5, 0);

			TextView videoCountLabel = new TextView(context);
			videoCountLabel.setText(uploadedVideoCount + "/" + videoCount);
			videoCountLabel.setPadding(5, 0, 5, 0);

			photoCountLayout.addView(folderIcon);
			photoCountLayout.addView(photoCountLabel);
			videoCountLayout.addView(videoIcon);
			videoCountLayout.addView(videoCountLabel);

			folderLayout.addView(photoCountLayout);
			folderLayout.addView(videoCountLayout);

			Button button = new Button(context);
			button.setOnClickListener(mSyncListener);

			boolean allowPng = true;
			boolean allowGif = true;
			boolean enabled = false;
			int filesToSync = 0;
			double bytes = 0;

			for (String src : imageUrls) {
				// A file needs syncing when it is not yet recorded as uploaded and is an allowed
				// image type or a video. Other file types are never offered for upload.
				if (uploadedFiles.get(src) == null
						&& (ImageUtils.isAllowableImageFileType(src, allowPng, allowGif) || ImageUtils
								.isVideoFileType(src))) {
					enabled = true;
					bytes += (new File(src)).length();
					filesToSync++;
					unsyncedImageUrls.add(src);
				}
			}

			button.setEnabled(enabled);

			if (enabled) {
				// The label is "Update" when some files in the folder are already synced or not
				// syncable, and "Sync All" when every file is pending.
				if (filesToSync < imageUrls.size()) {
					button.setText("Update");
				} else {
					button.setText("Sync All");
				}
			} else {
				button.setText("Done");
			}

			// The sync listener reads these keys and casts them, so the key names and value types
			// must stay in step with it.
			HashMap<String, Object> tag = new HashMap<String, Object>();
			tag.put("imageUrls", unsyncedImageUrls);
			tag.put("subFolderName", subfolderName);
			tag.put("unsyncedCount", filesToSync);
			// Converts to MiB for the dialog. For example, 5242880 bytes is shown as "5.00".
			tag.put("megabytes", bytes / 1048576);

			button.setTag(tag);

			folderLayout.addView(button);

			// get the corresponding thumbnail that holds the Bitmap object.
			Bitmap bmOverlay = mMemoryCache.get(position + "");

			if (bmOverlay == null) {

				// The strip is imageViewSize high and imageViewSize * bitmapMultiple wide. With a
				// size of 238 that is 595 px in portrait or 952 px in landscape.
				bmOverlay = Bitmap.createBitmap(
						(int) (imageViewSize * bitmapMultiple), imageViewSize,
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bmOverlay);

				// Images are drawn from the fourth down to the first, so the first file in the
				// folder is painted last and ends up on top. Folders with fewer than four files
				// skip the missing indexes.
				for (int i = 3; i >= 0; i--) {
					if (i < imageUrls.size()) {

						String src = imageUrls.get(i);
						Bitmap thumbBitmap;
						if (!ImageUtils.isVideoFileType(src)) {
							thumbBitmap = ImageUtils.loadThumbnailBitmap(src,
									parentActivity, true);
						} else {
							thumbBitmap = ImageUtils.loadThumbnailBitmap(src,
									parentActivity, true);
						}

						if (bmOverlay == null) {
							bmOverlay = Bitmap.createBitmap(
									thumbBitmap.getWidth() * 4,
									thumbBitmap.getHeight(),
									thumbBitmap.getConfig());

							canvas = new Canvas(bmOverlay);
						}

						// Each later image is shifted right by paddingOverlap * i and down by
						// lowerOverlap * i, and shrinks by 2 * lowerOverlap * i. With a size of
						// 238 in portrait: lowerOverlap is 9 and paddingOverlap is 119, so i = 3
						// draws a 184 px image at (357, 27), ending at x = 541, which is inside
						// the 595 px strip.
						int paddingOverlap = (int) (imageViewSize * overlapPercentage);
						int lowerOverlap = (int) (imageViewSize * .04);

						// A file whose thumbnail cannot be loaded is drawn with the bundled
						// placeholder instead.
						if (thumbBitmap == null) {
							thumbBitmap = BitmapFactory.decodeResource(
									context.getResources(),
									R.drawable.thumbnail);
						}
						canvas.drawBitmap(
								Bitmap.createScaledBitmap(
										thumbBitmap,
										(imageViewSize - lowerOverlap * i * 2),
										(imageViewSize - lowerOverlap * i * 2),
										false), paddingOverlap * i,
								lowerOverlap * i, null);
					}
				}
				// Folder strips are cached under the position as a string, while video thumbnails
				// share the same cache under their file path. Both kinds of entry count against
				// one byte budget.
				mMemoryCache.put(position + "", bmOverlay);
			}
			HashMap<String, Object> imageTag = new HashMap<String, Object>();
			imageTag.put("imageUrls", imageUrls);

			parentLayout.addView(folderLayout);
			// We can have a max of four thumbnails per folder.
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(bmOverlay);
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			imageView.setTag(imageTag);
			imageView.setOnClickListener(mGalleryListener);
			parentLayout.addView(imageView);
		}

		return parentLayout;
	}

	private View getVideoView(final List<String> videoUrls,
			final int position, final View convertView) {

		LinearLayout parentLayout = null;
		// check if we can recycle the View

		if (convertView != null) {
			parentLayout = (LinearLayout) convertView;
			Integer pos = (Integer) parentLayout.getTag();
			if (pos != position) {
				parentLayout = null;
			}
		}

		// if we couldn't recycle the view, create a new one
		if (parentLayout == null) {
			// Initialize the Main LinearLayout.
			parentLayout = new LinearLayout(context);
			parentLayout.setTag(position);

			LinearLayout folderLayout = new LinearLayout(context);
			LinearLayout photoCountLayout = new LinearLayout(context);
			folderLayout.setOrientation(LinearLayout.VERTICAL);
			folderLayout.setPadding(0, 0, 10, 0);

			// folderLabel is the TextView label for the folder name
			TextView folderLabel = new TextView(context);
			folderLabel.setText("Videos");
			folderLayout.addView(folderLabel);

			Drawable d = context.getApplicationContext().getResources()
					.getDrawable(R.drawable.folder_icon2);

			ImageView folderIcon = new ImageView(context);
			folderIcon.setImageDrawable(d);

			TextView photoCountLabel = new TextView(context);
			photoCountLabel.setText("" + videoUrls.size());
			photoCountLabel.setPadding(5, 0, 5, 0);

			photoCountLayout.addView(folderIcon);
			photoCountLayout.addView(photoCountLabel);

			folderLayout.addView(photoCountLayout);

			RelativeLayout scrollLayout = new RelativeLayout(context);

			// Shows up to 11 video thumbnails, using indexes 10 down to 0. Later-added views lie
			// on top in a RelativeLayout, so the first video is on top.
			for (int i = 10; i >= 0; i--) {
				if (i < videoUrls.size()) {
					ImageView imageView = new ImageView(context);
					String src = videoUrls.get(i);
					Bitmap thumbBitmap;
					// Video thumbnails are cached by file path. A failed load is not cached, so it
					// is retried the next time this view is built.
					if (mMemoryCache.get(src) == null) {
						thumbBitmap = ImageUtils.getVideoThumbnail(src, parentActivity);
						if (thumbBitmap != null) {
							mMemoryCache.put(src, thumbBitmap);
						}

					} else {
						thumbBitmap = mMemoryCache.get(src);
					}

					if (thumbBitmap != null) {
						imageView.setImageBitmap(thumbBitmap);
					} else {
						Drawable noImage = context.getApplicationContext()
								.getResources()
								.getDrawable(R.drawable.thumbnail);
						imageView.setImageDrawable(noImage);
					}
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageViewSize, imageViewSize);
					// Each thumbnail starts 85% of a thumbnail width after the previous one. With
					// a size of 238, that is 202 px steps, so the eleventh sits at x = 2020 inside
					// the horizontal scroll.
					lp.setMargins((int)(imageViewSize*.85) * i, 0, 0, 0);
					imageView.setLayoutParams(lp);
					scrollLayout.addView(imageView);
				}
			}

			HashMap<String, Object> imageTag = new HashMap<String, Object>();
			imageTag.put("videoUrls", videoUrls);
			scrollLayout.setTag(imageTag);
			scrollLayout.setOnClickListener(mVideoListener);

			HorizontalScrollView scrollView = new HorizontalScrollView(context);
			scrollView.addView(scrollLayout);

			parentLayout.addView(folderLayout);
			parentLayout.addView(scrollView);
		}
		return parentLayout;

	}
}
