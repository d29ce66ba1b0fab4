package library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class AuxVideoClass {

	/**
	 * The file path of a shared video: a file:// uri's own path, or for a content:// uri the _data
	 * column its provider reports. null for null or when the provider has no such column.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if (!"content".equalsIgnoreCase(uri.getScheme()))
			return null;
		String[] projection = { MediaStore.Video.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		try {
			int column = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			return (column >= 0 && cursor.moveToFirst()) ? cursor.getString(column) : null;
		} finally {
			cursor.close();
		}
	}
}
