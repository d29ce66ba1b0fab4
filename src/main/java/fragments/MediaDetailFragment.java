/*
 * Displays one full-size image whose URL and item type arrive through the fragment arguments set
 * by newInstance and are read back in onCreate. Loading waits until onResume. There the image is
 * fetched with the hosting MediaDetailActivity's ImageFetcher, a play overlay is shown for video
 * items, and clicks on the image go to the activity if it is a View.OnClickListener. onDestroy
 * cancels any pending load and clears the drawable.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peldatra.MediaDetailActivity;
import com.peldatra.R;

import images_library.ImageFetcher;
import images_library.ImageWorker;

import items.GalleryItem;

/**
 * Shows a large image that is attached to a {@link MediaDetailActivity}.
 */
public class MediaDetailFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    protected static final String TAG = "MediaDetailFragment";
    private ImageView playButton;
    private int itemType;
    private String mImageUrl;
    private ImageView mImageView;

    public static MediaDetailFragment newInstance(String imageUrl, int type) {
        final MediaDetailFragment f = new MediaDetailFragment();

        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUrl);
        // The type is stored under the key itemT_type, which onCreate reads back with the same
        // spelling.
        args.putInt("itemT_type", type);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the URL becomes null and the type 0, and type 0 never shows the play
        // button.
        mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
        itemType = getArguments() != null ? getArguments().getInt("itemT_type") : 0;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_media_detail, container, false);
        mImageView = (ImageView) v.findViewById(R.id.imageViewDetail);
        playButton = (ImageView) v.findViewById(R.id.playPlayerButton);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Image loading and the play button depend on the host being a MediaDetailActivity; with
        // any other host the image is not loaded.
        if (MediaDetailActivity.class.isInstance(getActivity())) {
            final ImageFetcher imageFetcher = ((MediaDetailActivity) getActivity()).getImageFetcher();
            if(imageFetcher!=null) {
                imageFetcher.loadImage(mImageUrl, mImageView);
            }
            if(itemType!=0 && itemType == GalleryItem.VIDEO){
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pass clicks on the ImageView to the parent activity to handle
        if (View.OnClickListener.class.isInstance(getActivity())) {
            mImageView.setOnClickListener((View.OnClickListener) getActivity());
        }
    }

    /**
     * Cancels the background work if the ImageView is recycled, that is,
     * remove the Drawable from it. If you don't call this, you risk memory leak.
     */
    @Override
    public void onDestroy() {
        if (mImageView != null) {
            ImageWorker.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
        super.onDestroy();
    }
}
