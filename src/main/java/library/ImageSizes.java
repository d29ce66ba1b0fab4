/*
 * Reads the pixel sizes used for list thumbnails, folder images and avatars from dimension
 * resources, so each screen configuration can supply its own values. getDimension already converts
 * dp or sp to pixels for the current display, and the cast to int drops any fraction.
 */
package library;

import android.app.Activity;

import com.peldatra.R;

public class ImageSizes {
	
	public static int getTextListImageWidth(Activity activity){	return (int) activity.getResources().getDimension(R.dimen.text_list_image_width);	}
	public static int getTextListImageHeight(Activity activity){	return (int) activity.getResources().getDimension(R.dimen.text_list_image_height);	}
	public static int getFolderImageWidth(Activity activity){	return (int) activity.getResources().getDimension(R.dimen.folder_image_width);	}
	public static int getFolderImageHeight(Activity activity){	return (int) activity.getResources().getDimension(R.dimen.folder_image_height);	}
	public static int getAvatarImageWidth(Activity activity){	return (int) activity.getResources().getDimension(R.dimen.avatar_image_width);	}
	public static int getAvatarImageHeight(Activity activity){	return (int) activity.getResources().getDimension(R.dimen.avatar_image_height);	}

}
