/*
 * Base for list screens that load images. It builds an ImageFetcher with a cache in the given
 * directory, then ties it to the lifecycle: exit-early and flush in onPause, resume in onResume,
 * close in onDestroy and clear in onLowMemory. It also creates the LoadInfo that subclasses use
 * for feeds, and it cancels any unfinished task in loadListItems when the activity stops or
 * refreshes.
 */
package com.peldatra;

import android.os.AsyncTask;

import images_library.ImageCache;
import images_library.ImageFetcher;

import library.LoadInfo;

public abstract class MyBaseListActivity extends MyBaseActivity {
	
	protected static final String IMAGE_CACHE_DIR = "lists";
    protected LoadInfo loadInfo = null;
	protected AsyncTask<?, ?, ?> loadListItems;
	
    protected ImageFetcher mImageFetcher = null;

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    /**
     * Fixed-size variant using the "lists" cache directory; cachePercentSize sets the memory cache
     * share, and images are cached at quality 100.
     */
    public void setImageFetcher(int imageWidth, int imageHeight, float cachePercentSize) {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);

        cacheParams.setMemCacheSizePercent(cachePercentSize);
        cacheParams.compressQuality = 100;

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageFetcher = new ImageFetcher(this, imageWidth, imageHeight);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);
    }

    /**
     * Variant taking only a height and a caller-chosen cache directory.
     */
    public void setImageFetcher(int imageHeight, float cachePercentSize, String cacheDir) {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, cacheDir);

        cacheParams.setMemCacheSizePercent(cachePercentSize);
        cacheParams.compressQuality = 100;

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageFetcher = new ImageFetcher(this, imageHeight);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);
    }

    public void setLoadInfo() {
        // Passes the subclass's simple class name, so each screen's LoadInfo is built with its own
        // name.
        loadInfo = new LoadInfo(whichlang, this, this.getClass().getSimpleName(), "");
    }

    public LoadInfo getLoadInfo() {
        return loadInfo;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mImageFetcher != null) {
            // Pending image work is told to exit early and the cache is flushed while the activity
            // is paused; onResume clears the flag again.
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopActions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mImageFetcher != null) {
            mImageFetcher.clearCache();
        }
    }
    
    /**
     * Cancels only a task that exists and has not finished, then forgets it; any exception is
     * ignored.
     */
    protected void stopActions() {
    	try {
	    	if (loadListItems != null && loadListItems.getStatus() != AsyncTask.Status.FINISHED) {
	    		loadListItems.cancel(true);
	    		loadListItems = null;
	    	}
    	} catch (Exception e) {
    	}
    }

    @Override
    public void doRefresh() {
        stopActions();
        super.doneRefresh();
    }
    
}
