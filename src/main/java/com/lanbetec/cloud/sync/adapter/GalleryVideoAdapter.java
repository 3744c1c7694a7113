/*
 * Fills a grid of video thumbnails with the same square-cell sizing and byte-sized LRU cache as
 * the photo grid, but it decodes each thumbnail on the calling thread inside getView. Tapping a
 * cell shows the file size and a network warning, then offers three actions: sync the file through
 * UploadActivity, play it with an ACTION_VIEW intent, or delete it. Delete asks whether to delete
 * only the local file or also run DeleteTask. The dialog appears only after a network check
 * against the wifiOnly preference. The activity must be a PhotoGridActivity because a successful
 * delete calls its removeVideo.
 */
package com.lanbetec.cloud.sync.adapter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanbetec.cloud.sync.MainActivity;
import com.lanbetec.cloud.sync.PhotoGridActivity;
import com.lanbetec.cloud.sync.R;
import com.lanbetec.cloud.sync.UploadActivity;
import com.lanbetec.cloud.sync.task.DeleteTask;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GalleryVideoAdapter extends BaseAdapter {
	private List<String> videoUrls;
	/**
	 * A non-null entry marks a video as already synced. It changes the dialog wording to re-sync
	 * and draws the highlight.
	 */
	private Map<Integer, Integer> selectedVideos;

	private int imageViewSize;
	private LruCache<String, Bitmap> mMemoryCache;

	private PhotoGridActivity activity;

	/**
	 * Plays the video whose position is stored in the clicked view's tag.
	 */
	private android.view.View.OnClickListener mPlayListener = new View.OnClickListener() {
		@Override
		public void onClick(View linearView) {
			Integer position = (Integer) linearView.getTag();
			String src = videoUrls.get(position);

			playVideo(src, linearView.getContext());
		}
	};

	private android.view.View.OnClickListener mSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(final View linearView) {
			Integer position = (Integer) linearView.getTag();
			boolean alreadySynced = selectedVideos.get(position) != null;
			final String src = videoUrls.get(position);

			// Get Info about video file
			File file = new File(src);
			// file.length() is in bytes and is 0 for a missing file. For example, 5,242,880 bytes
			// shows as "5.00 MB".
			double fileSize = file.length() / (1024.0 * 1024.0);
			StringBuffer sb = new StringBuffer();
			if(alreadySynced) {
				sb.append("Would you like to re-sync the selected video?\n\n");
			} else {
				sb.append("Would you like to sync the selected video?\n\n");
			}
			sb.append("Size: " + String.format("%.2f", fileSize) + " MB");

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			// Check for network connection info
			ConnectivityManager conMan = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState()
					: NetworkInfo.State.DISCONNECTED;
			NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Devices without Wi-Fi hardware return no Wi-Fi NetworkInfo, which counts as disconnected.
			NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : NetworkInfo.State.DISCONNECTED;
			// A connection that is still CONNECTING counts as connected, for both mobile and
			// Wi-Fi.
			boolean mobileIsConnected = mobile == NetworkInfo.State.CONNECTED
					|| mobile == NetworkInfo.State.CONNECTING;

			boolean wifiIsConnected = wifi == NetworkInfo.State.CONNECTED
					|| wifi == NetworkInfo.State.CONNECTING;
			
			// This warning is added whenever Wi-Fi is off, but the dialog is then shown only if
			// wifiOnly is false.
			if(!wifiIsConnected) {
				sb.append("\n\nWarning: you are not connected to a Wifi network, data charges may apply.");
			}

			builder.setTitle("Confirm Sync");
			builder.setMessage(sb);

			// Synchronize the video
			final Intent intent = new Intent(activity.getBaseContext(), UploadActivity.class);
			final ArrayList<String> videoUrlList = new ArrayList<String>();
			videoUrlList.add(src);
			intent.putStringArrayListExtra("imageUrls", videoUrlList);
			intent.putExtra("allowResync", true);
			final Activity parentActivity = activity;
			// The sync action sits in the dialog's negative-button slot with the label YES. Play
			// uses the neutral slot and Delete the positive slot, and the platform lays out the
			// buttons by slot.
			builder.setNegativeButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					parentActivity.startActivityForResult(intent, MainActivity.REQUEST_UPLOAD);
					dialog.dismiss();
				}
			});

			// Play Video
			builder.setNeutralButton("Play", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					playVideo(src, linearView.getContext());
					dialog.dismiss();
				}
			});

			// Delete Video
			builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The delete confirmation opens its own dialog, so this one is dismissed
					// afterwards.
					showDeleteDialog(linearView.getContext(), src);
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			// Defaults to true when the preference was never set.
			boolean wifiOnly = prefs.getBoolean("wifiOnly", true);
			// Checks run in order. With no mobile or Wi-Fi connection an alert is shown. With
			// Wi-Fi off and wifiOnly set, a mobile-only connection is also refused. Only otherwise
			// does the action dialog appear.
			if(!(mobileIsConnected || wifiIsConnected)) {
				Utils.showAlert(parentActivity, "No Network Connectivity", "You are not currently connected to mobile data or wifi.");
			} else if(!wifiIsConnected && wifiOnly) {
				Utils.showAlert(parentActivity, "Wifi Only Selected", "You are not currently not connected to a wifi network.");
			} else {
				alert.show();
			}
		}
	};

	public GalleryVideoAdapter(PhotoGridActivity activity, List<String> videoUrls,
			Map<Integer, Integer> selectedVideos) {
		this.activity = activity;
		this.videoUrls = videoUrls;
		this.selectedVideos = selectedVideos;

		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// Same sizing as the photo grid: a third of the width in portrait and a fifth in
		// landscape, minus 2 px.
		if (height > width)
			imageViewSize = width / 3 - 2;
		else
			imageViewSize = width / 5 - 2;

		int memClass = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public int getCount() {
		return videoUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return videoUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String src = videoUrls.get(position);

		LinearLayout view;
		ImageView imageView;
		if (convertView == null) {
			view = new LinearLayout(activity);
			imageView = new ImageView(activity);

			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(imageViewSize, imageViewSize);
			imageView.setLayoutParams(layoutParams);
			view.addView(imageView);
		} else {
			view = (LinearLayout) convertView;
			imageView = (ImageView) view.getChildAt(0);
		}
		view.setTag(new Integer(position));

		// The decode runs on the UI thread during getView. The cache avoids decoding again when a
		// cell scrolls back into view.
		Bitmap bitmap;
		// Check memory cache
		if (mMemoryCache.get(src) == null) {
			bitmap = ImageUtils.loadThumbnailBitmap(src, activity, true);
			if (bitmap != null) {
				mMemoryCache.put(src, bitmap);
			}
		} else {
			bitmap = mMemoryCache.get(src);
		}

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			Drawable noImage = activity.getApplicationContext().getResources()
					.getDrawable(R.drawable.thumbnail);
			imageView.setImageDrawable(noImage);
		}

		if (selectedVideos.get(position) != null) {
			view.setBackgroundColor(0xff33b5e5);
			imageView.setPadding(5, 5, 5, 5);
		} else {
			view.setBackgroundColor(Color.BLACK);
			imageView.setPadding(0, 0, 0, 0);
		}

		// which view get's clicked
		view.setOnClickListener(mSelectListener);
		return view;
	}

	private void playVideo(String src, Context c) {
		Uri path = Uri.parse("file://" + src);

		// use mime type if we can determine it
		String mimeType = null;
		// Takes the text after the last dot. With no dot, lastIndexOf returns -1 and the whole
		// path is used. For example, "/v/clip.MKV" gives "MKV", and if the lookup finds no type,
		// the lowercased check below maps it to video/x-matroska.
		String extension = src.substring(src.lastIndexOf(".") + 1, src.length());
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		mimeType = mime.getMimeTypeFromExtension(extension);
		if (mimeType == null && extension.toLowerCase().equals("mkv")) {
			mimeType = "video/x-matroska";
		}
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW, path);
		// The type may still be null here, which leaves the target app to infer it from the URI.
		mediaIntent.setDataAndType(path, mimeType);
		c.startActivity(mediaIntent);
	}

	/**
	 * "Yes" and "No" both delete the local file first and remove the video from the grid only if
	 * that succeeds. Only "Yes" also starts DeleteTask.
	 */
	private void showDeleteDialog(final Context context, final String src) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String msg = "Would you also like to delete the copy of this file on Google Drive if it exists?";
		builder.setTitle("Delete Video");
		builder.setMessage(msg);

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// DeleteTask runs only after a successful local delete, so a failed local delete
				// starts no remote deletion.
				if (deleteVideo(src, context)) {
					DeleteTask task = new DeleteTask(activity, src);
					task.execute();
					activity.removeVideo(src);
					Utils.showToast(activity, "Video deleted");
				} else {
					Utils.showToast(activity, "Deleted failed on external SD");
				}
				dialog.dismiss();
			}
		});

		builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (deleteVideo(src, context)) {
					activity.removeVideo(src);
					Utils.showToast(activity, "Video deleted");
				} else {
					Utils.showToast(activity, "Deleted failed on external SD");
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns the boolean reported by ImageUtils.deleteFile, and both delete buttons base their
	 * success toast on it.
	 */
	private boolean deleteVideo(String src, Context c) {
		return ImageUtils.deleteFile(src, c);
	}
}
