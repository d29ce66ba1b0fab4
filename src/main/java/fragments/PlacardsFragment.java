/*
 * A placard list built on MyBaseListFragment that sets its own ad row positions, inflates
 * fragment_placards and uses row_placard for every row. It also fixes section to HIGHLIGHTS and
 * sets up an ImageFetcher backed by a cache in the placardimages directory.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldatra.R;

import images_library.ImageCache;
import images_library.ImageFetcher;

public class PlacardsFragment extends MyBaseListFragment {
	private static final String IMAGE_CACHE_DIR = "placardimages";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These run after super.onCreate and overwrite its values: big ads at rows 2 and 6, and a
		// small ad at row 10.
		bigAdRow = 2;
		bigAdRow2 = 6;
		smallAdRow = 10;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_placards, container, false);
		return rootView;
	}




	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The memory cache is limited to 15 percent of app memory, and images are requested at 670
		// by 320 with fade-in.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of app memory
		cacheParams.compressQuality=100;
		mImageFetcher = new ImageFetcher(activity, 670, 320);
		mImageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(true);
		section="HIGHLIGHTS";
		// The fetcher and section are both assigned before super.onActivityCreated runs.
		super.onActivityCreated(savedInstanceState);
	}




	@Override
	protected int getRowResourceLayout() {
		return R.layout.row_placard;
	}




}
