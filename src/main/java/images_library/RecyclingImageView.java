package images_library;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ImageView that list rows create in code for the images the ImageFetcher loads into them.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}
}
