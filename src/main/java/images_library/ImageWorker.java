package images_library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads bitmaps into ImageViews off the main thread through an ImageCache. Subclasses say how a
 * bitmap is made from its address (processBitmap).
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;
	// The task each view waits for; touched on the main thread only.
	private static final Map<ImageView, BitmapWorkerTask> TASKS = new WeakHashMap<ImageView, BitmapWorkerTask>();

	protected final Resources mResources;
	private ImageCache mImageCache;
	private int mLoadingImage;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	/** Makes the bitmap for data (off the main thread); null when it cannot. */
	protected abstract Bitmap processBitmap(String data);

	/**
	 * Shows the image at data in imageView: at once from the memory cache, otherwise the loading
	 * image until a background task has read it from disk or fetched it. null, "" and "null" show
	 * the loading image only.
	 */
	public void loadImage(String data, ImageView imageView) {
		if (data == null || data.length() == 0 || data.equals("null")) {
			cancelWork(imageView);
			imageView.setImageDrawable(loadingDrawable());
			return;
		}
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(data) : null;
		if (bitmap != null) {
			cancelWork(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		BitmapWorkerTask running = TASKS.get(imageView);
		if (running != null && running.data.equals(data)) {
			// The same address still on its way to this view is left to finish (rows get bound often).
			imageView.setImageDrawable(running.placeholder);
			return;
		}
		cancelWork(imageView);
		BitmapWorkerTask task = new BitmapWorkerTask(data, imageView, loadingDrawable());
		imageView.setImageDrawable(task.placeholder);
		TASKS.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Drawable loadingDrawable() {
		// A fresh drawable per load, so a task can tell whether its view still shows its placeholder.
		return mLoadingImage != 0 ? mResources.getDrawable(mLoadingImage) : new ColorDrawable(Color.TRANSPARENT);
	}

	/** The image shown while loading; each load keeps the one set when it was asked for. */
	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/** While true, tasks neither read the disk nor fetch; they end without an image. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/** Holds the background tasks before they start their work until called with false. */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork)
				mPauseWorkLock.notifyAll();
		}
	}

	/** Stops the task loading into imageView, if any. */
	public static void cancelWork(ImageView imageView) {
		BitmapWorkerTask task = TASKS.remove(imageView);
		if (task != null)
			task.cancel(true);
	}

	public void clearCache() {
		if (mImageCache != null) {
			mImageCache.clearMemory();
			runOnDisk(true);
		}
	}

	public void flushCache() {
		runOnDisk(false);
	}

	/** The folder holds no open file, so closing it comes down to a last flush. */
	public void closeCache() {
		runOnDisk(false);
	}

	private void runOnDisk(final boolean clear) {
		final ImageCache cache = mImageCache;
		if (cache == null)
			return;
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if (clear)
					cache.clearDisk();
				else
					cache.flush();
			}
		});
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		final String data;
		final Drawable placeholder;
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(String data, ImageView imageView, Drawable placeholder) {
			this.data = data;
			this.placeholder = placeholder;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						// cancel(true) interrupts; the loop sees isCancelled.
					}
				}
			}
			if (isCancelled() || mExitTasksEarly || imageViewReference.get() == null)
				return null;
			Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromDiskCache(data) : null;
			if (bitmap == null && !isCancelled() && !mExitTasksEarly) {
				bitmap = processBitmap(data);
				if (bitmap != null && mImageCache != null)
					mImageCache.addBitmapToCache(data, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			if (imageView == null || TASKS.get(imageView) != this)
				return;
			TASKS.remove(imageView);
			// Something else may have been put in the view meanwhile; it stays.
			if (bitmap == null || imageView.getDrawable() != placeholder)
				return;
			if (mFadeInBitmap) {
				TransitionDrawable td = new TransitionDrawable(new Drawable[] {
						new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });
				imageView.setImageDrawable(td);
				td.startTransition(FADE_IN_TIME);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
