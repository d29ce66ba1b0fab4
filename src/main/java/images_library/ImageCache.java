package images_library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Two-level bitmap cache: a memory LruCache and a folder of files (one per url, named by its
 * MD5) under the context's cache dir. A retained fragment keeps it across configuration changes.
 */
public class ImageCache {
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024; // bytes kept in the folder
	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskDir;
	private final int mCompressQuality;

	private ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes in kilobytes, at least 1 so that empty bitmaps still count.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
		mDiskDir = params.diskCacheDir;
		mCompressQuality = params.compressQuality;
	}

	/**
	 * Returns the cache kept by fm for params' folder, creating it (and its retained fragment) the
	 * first time.
	 */
	static ImageCache getInstance(FragmentManager fm, ImageCacheParams params) {
		String tag = "ImageCache:" + params.diskCacheDir.getName();
		RetainFragment holder = (RetainFragment) fm.findFragmentByTag(tag);
		if (holder == null) {
			holder = new RetainFragment();
			fm.beginTransaction().add(holder, tag).commitAllowingStateLoss();
		}
		if (holder.cache == null)
			holder.cache = new ImageCache(params);
		return holder.cache;
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	/** Reads the file for data; call off the main thread. A hit is put back in the memory cache. */
	public Bitmap getBitmapFromDiskCache(String data) {
		File file = new File(mDiskDir, hashKey(data));
		if (!file.exists())
			return null;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			file.setLastModified(System.currentTimeMillis());
			mMemoryCache.put(data, bitmap);
		}
		return bitmap;
	}

	/** Puts bitmap in memory and, when its file is missing, writes it to disk; call off the main thread. */
	public void addBitmapToCache(String data, Bitmap bitmap) {
		mMemoryCache.put(data, bitmap);
		File file = new File(mDiskDir, hashKey(data));
		if (file.exists() || (!mDiskDir.isDirectory() && !mDiskDir.mkdirs()))
			return;
		try {
			// Written under a temporary name and renamed, so a reader never sees half a file.
			File tmp = File.createTempFile("img", ".tmp", mDiskDir);
			OutputStream out = new FileOutputStream(tmp);
			try {
				bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, mCompressQuality, out);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file))
				tmp.delete();
		} catch (IOException e) {
			// The memory copy is enough; the file is written on a later fetch.
		}
	}

	public void clearMemory() {
		mMemoryCache.evictAll();
	}

	/** Deletes the folder's files; call off the main thread. */
	public void clearDisk() {
		File[] files = mDiskDir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	/**
	 * Every file is closed as soon as it is written, so flushing only has to bring the folder back
	 * under its size by deleting the least recently used files.
	 */
	public void flush() {
		File[] files = mDiskDir.listFiles();
		if (files == null)
			return;
		long total = 0;
		for (File f : files)
			total += f.length();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > DISK_CACHE_SIZE; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	static String hashKey(String key) {
		try {
			return new BigInteger(1, MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))).toString(16);
		} catch (Exception e) {
			return String.valueOf(key.hashCode());
		}
	}

	/** Settings of one cache: the folder under the cache dir, memory size and JPEG quality. */
	public static class ImageCacheParams {
		int memCacheSize = 5 * 1024; // kilobytes
		final File diskCacheDir;
		public int compressQuality = 70;

		public ImageCacheParams(Context context, String cacheDir) {
			diskCacheDir = new File(context.getCacheDir(), cacheDir);
		}

		/** Sizes the memory cache at percent (0.05f is 5%) of the VM's maximum memory. */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/** Headless fragment that survives configuration changes holding the cache. */
	public static class RetainFragment extends Fragment {
		ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
