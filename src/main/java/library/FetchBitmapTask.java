/*
 * Downloads an image from a Uri on a background thread and decodes it to a Bitmap, optionally
 * scaled to fit a preferred box. The result is delivered through AsyncTask's onPostExecute on the
 * UI thread. A bad URL, a non-200 response, an I/O error or undecodable data each yield null
 * rather than an exception.
 */
package library;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class FetchBitmapTask extends AsyncTask<Uri, Void, Bitmap> {

    private final int mPreferredWidth;
    private final int mPreferredHeight;

    /**
     * A width or height of 0 or less turns scaling off.
     */
    public FetchBitmapTask(final int preferredWidth, final int preferredHeight) {
        this.mPreferredWidth = preferredWidth;
        this.mPreferredHeight = preferredHeight;
    }

    public FetchBitmapTask() {
        this(0, 0);
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        // Exactly one non-null Uri is expected; anything else returns null without touching the
        // network.
        if (params.length != 1 || params[0] == null) {
            return null;
        }

        Bitmap bitmap = null;

        // Get the URL of the image
        URL url;
        try {
            url = new URL(params[0].toString());
        }
        catch (MalformedURLException e) {
            return bitmap;
        }

        HttpURLConnection urlConn = null;
        try {
            // Open an HTTP connection to the URL
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setDoInput(true);
            // Only a 200 response is decoded; any other final status leaves bitmap null.
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Open an InputStream from the HTTP connection for decoding to a Bitmap
                InputStream is = new BufferedInputStream(urlConn.getInputStream());
                bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null && mPreferredWidth > 0 && mPreferredHeight > 0) {
                    // Scaling is skipped when decoding failed or either preferred dimension is not
                    // positive.
                    bitmap = scaleBitmap(bitmap);
                }
            }
        } catch (IOException igrnored) {
            // Do nothing. Best eforts.
        } finally {
            if (urlConn != null) {
                // Disconnecting in finally releases the connection on success, on a non-200
                // response and after an IOException alike.
                urlConn.disconnect();
            }
        }
        return bitmap;
    }
    
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void execute(final Uri url) {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // is used to let several downloads run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{url});
        } else {
            // The array argument resolves to AsyncTask's varargs execute, not this one-Uri
            // overload, so this does not recurse.
            this.execute(new Uri[]{url});
        }
    }

    private Bitmap scaleBitmap(final Bitmap bm) {
        final int width = bm.getWidth();
        final int height = bm.getHeight();

        final int widthDiff = width - mPreferredWidth;
        final int heightDiff = height - mPreferredHeight;

        if (widthDiff == 0 && heightDiff == 0) {
            return bm;
        }

        final float scaleFactor;
        if (widthDiff > 0 || heightDiff > 0) {
            // Takes the smaller of the two ratios so the image fits inside the preferred box with
            // its aspect ratio kept. For example, 800x600 into 400x400 gives min(0.667, 0.5) =
            // 0.5, so 400x300. An image smaller than the box is enlarged the same way.
            scaleFactor = Math.min((float)mPreferredHeight/(float)height, (float)mPreferredWidth/(float)width);
        } else {
            scaleFactor = Math.min((float)mPreferredHeight/(float)height, (float)mPreferredWidth/(float)width);
        }

        // Adding 0.5f before the int cast rounds to the nearest pixel; false turns off bilinear
        // filtering.
        return Bitmap.createScaledBitmap(bm, (int) (width * scaleFactor + 0.5f), (int) (height * scaleFactor + 0.5f), false);
    }
}
