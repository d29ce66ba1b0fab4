package library;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class Utils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasIceCreamSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Sets the view's height so that its bitmap keeps its aspect ratio at the view's width (the
	 * parent's inner width while the view has none, e.g. when still gone). A view without a bitmap
	 * is left alone.
	 */
	public static void adjustViewBounds(ImageView view) {
		Drawable drawable = view.getDrawable();
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null)
			return;
		int bitmapWidth = ((BitmapDrawable) drawable).getBitmap().getWidth();
		int bitmapHeight = ((BitmapDrawable) drawable).getBitmap().getHeight();
		int width = view.getWidth();
		if (width == 0 && view.getParent() instanceof View) {
			View parent = (View) view.getParent();
			width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (width <= 0 || bitmapWidth == 0 || params == null)
			return;
		params.height = width * bitmapHeight / bitmapWidth;
		view.setLayoutParams(params);
	}
}
