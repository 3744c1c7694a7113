/*
 * Shows a grid of image thumbnails, each a square ImageView inside a LinearLayout whose tag holds
 * its list position. Thumbnails are decoded off the UI thread by BitmapWorkerTask. Each ImageView
 * holds an AsyncDrawable that weakly points at its current task, so a recycled cell cancels a
 * stale load and a late result is not drawn into a cell that now shows another image. All tasks
 * share one LRU cache whose size is counted in bytes. Taps update the caller's selectedImages map,
 * which getView reads to draw the highlight.
 */
package com.lanbetec.cloud.sync.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanbetec.cloud.sync.ImageActivity;
import com.lanbetec.cloud.sync.PhotoGridActivity;
import com.lanbetec.cloud.sync.R;
import com.lanbetec.cloud.sync.utils.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GalleryPhotoAdapter extends BaseAdapter {
	/**
	 * Indexed by grid position; the position keys of selectedImages refer to these same indexes.
	 */
	private ArrayList<String> imageUrls;

	/**
	 * The caller's own map, not a copy, so selection changes here are visible to it. A missing key
	 * means unselected.
	 */
	private Map<Integer, Integer> selectedImages;
	/**
	 * Side of each square cell in pixels, fixed once in the constructor.
	 */
	private int imageViewSize;
	private LruCache<String, Bitmap> mMemoryCache;

	private Activity context;
	/**
	 * Stays null, so a cell shows no bitmap while its load is running.
	 */
	private Bitmap mPlaceHolderBitmap = null;

	/**
	 * Attached to the LinearLayout wrapper, so the tag is the position set in getView and child 0
	 * is the ImageView.
	 */
	private android.view.View.OnClickListener mSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View linearView) {
			Integer position = (Integer) linearView.getTag();
			View child = ((ViewGroup) linearView).getChildAt(0);
			// Three cases: an unselected cell becomes selected for sync, a cell marked
			// IMAGE_TO_SYNC is unselected again, and any other stored value opens the full image
			// viewer at that position instead.
			if (selectedImages.get(position) == null) {
				linearView.setBackgroundColor(0xff33b5e5);
				child.setPadding(5, 5, 5, 5);
				selectedImages.put(position, PhotoGridActivity.IMAGE_TO_SYNC);
			} else if (selectedImages.get(position) == PhotoGridActivity.IMAGE_TO_SYNC) {
				linearView.setBackgroundColor(Color.BLACK);
				child.setPadding(0, 0, 0, 0);
				selectedImages.remove(position);
			} else {
				Intent intent = new Intent(context, ImageActivity.class);
				intent.putStringArrayListExtra("imageUrls", imageUrls);
				intent.putExtra("position", position);
				context.startActivityForResult(intent, 10);
			}
		}
	};

	public GalleryPhotoAdapter(Activity context, ArrayList<String> imageUrls, Map<Integer, Integer> selectedImages) {
		this.context = context;
		this.imageUrls = imageUrls;
		this.selectedImages = selectedImages;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// For example, a 1080 px wide portrait screen gives 1080/3-2 = 358 px cells, and a 1920 px
		// wide landscape screen gives 1920/5-2 = 382 px.
		if (height > width)
			imageViewSize = width / 3 - 2;
		else
			imageViewSize = width / 5 - 2;

		// For example, a memory class of 64 MB gives 1024*1024*64/8 = 8,388,608 bytes.
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		// sizeOf returns the bitmap's byte count, so entries are evicted once their total bytes
		// pass cacheSize.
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
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The click listener is set only on new views, because a recycled view still has it. The tag
	 * and highlight are reset on every call because a recycled view may have shown another
	 * position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String src = imageUrls.get(position);

		LinearLayout view;
		ImageView imageView;
		if (convertView == null) {
			view = new LinearLayout(context);
			imageView = new ImageView(context);

			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(imageViewSize, imageViewSize);
			imageView.setLayoutParams(layoutParams);
			view.addView(imageView);

			// which view get's clicked
			view.setOnClickListener(mSelectListener);
		} else {
			view = (LinearLayout) convertView;
			imageView = (ImageView) view.getChildAt(0);
		}
		view.setTag(new Integer(position));

		loadBitmap(imageView, src);

		if (selectedImages.get(position) != null) {
			view.setBackgroundColor(0xff33b5e5);
			imageView.setPadding(5, 5, 5, 5);
		} else {
			view.setBackgroundColor(Color.BLACK);
			imageView.setPadding(0, 0, 0, 0);
		}
		return view;
	}

	/**
	 * A new task is started only if cancelPotentialWork allows it. The AsyncDrawable is set before
	 * the task runs so that later calls can find the task through the ImageView.
	 * THREAD_POOL_EXECUTOR lets several thumbnails decode in parallel.
	 */
	public void loadBitmap(ImageView imageView, String src) {
		if (cancelPotentialWork(src, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, src);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(),
					mPlaceHolderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Returns false only when a task for the same src is already attached. A task for a different
	 * src, or any task when src is null, is cancelled and true is returned.
	 */
	public static boolean cancelPotentialWork(String src, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.src;
			// If the new data is not set or it differs from the running task's data
			if (src == null || !bitmapData.equals(src)) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Returns null when the view is null, when its drawable is not an AsyncDrawable (for example,
	 * after a finished load replaced it with a plain bitmap), or when the task has already been
	 * collected.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * An inner, non-static class, so it uses the adapter's cache and context.
	 */
	class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String src;

		public BitmapWorkerTask(ImageView imageView, String src) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.src = src;
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Void... ignored) {
			Bitmap bitmap;
			// Check memory cache
			if (mMemoryCache.get(src) == null) {
				bitmap = ImageUtils.loadThumbnailBitmap(src, context, true);
				if (bitmap != null) {
					mMemoryCache.put(src, bitmap);
				}
			} else {
				bitmap = mMemoryCache.get(src);
			}
			return bitmap;
		}

		// Once complete, see if ImageView is still around
		// and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's result is dropped, so nothing below runs.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// The bitmap is drawn only if the view's current AsyncDrawable still points to
				// this task. Otherwise, if the view is still reachable, it is given the thumbnail
				// drawable.
				if (this == bitmapWorkerTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					Drawable noImage = context.getApplicationContext()
							.getResources().getDrawable(R.drawable.thumbnail);
					if (imageView != null && noImage != null) {
						imageView.setImageDrawable(noImage);
					}
				}
			}
		}
	}
}
