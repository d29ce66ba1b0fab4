/*
 * Represents a video uploaded by the user, along with its upload and transcoding state. It is
 * built either from server JSON or from Intent extras, and the extras may name a local file whose
 * thumbnail is made on the device. jobStatus drives both drawing and navigation. fillRow shows a
 * progress bar and text while the upload is running or transcoding, and generateIntent opens
 * VideoViewActivity only once transcoding has finished. fillImage prefers the local thumbnail
 * bitmap over a remote image path.
 */
package items;

import adapters.ViewWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.R;
import com.peldatra.VideoViewActivity;

import images_library.ImageFetcher;

import org.json.JSONException;
import org.json.JSONObject;

public class UserVideoItem extends Item {
    /**
     * Status codes that are compared with jobStatus; DEFAULT, 0, is also the starting value of
     * jobStatus.
     */
    public static int UPLOADING = 1;
    public static int UPLOAD_FINISHED = 2;
    public static int UPLOAD_FAILED = 3;
    public static int TRANSCODING = 4;
    public static int TRANSCODE_FINISHED = 5;
    public static int TRANSCODE_FAILED = 6;
    public static int ONLINE = 7;
    public static int OFFLINE = 8;
    public static int DEFAULT = 0;
    public String artImagePath;
    public String filename = "";
    /**
     * Shown as both the bar value and the "N%" text while jobStatus is UPLOADING.
     */
    public int upoloadingPercent = 0;
    public int jobStatus = 0;
    protected static final String TAG = "UserVideoItem";
    /**
     * Hides Item.shareUrl, so every method here reads this field instead, and it stays empty
     * unless the JSON has a shareUrl key.
     */
    private String shareUrl = "";
    private Bitmap thumb;

    public UserVideoItem() {
    }

    public UserVideoItem(JSONObject jsonObject) {
        try {
            id = Integer.parseInt(jsonObject.getString("id"));
            jobStatus = Integer.parseInt(jsonObject.getString("jobStatus"));
            header = escapeTextStrings(jsonObject.getString("title"));
            introduction = escapeTextStrings(jsonObject.getString("description"));
            // Takes the first of publishDate, modified and created that exists and is not the
            // literal "null"; if none qualifies, publishDate stays null.
            if (jsonObject.has("publishDate") && !jsonObject.getString("publishDate").equals("null")) {
                publishDate = jsonObject.getString("publishDate");
            } else if (jsonObject.has("modified") && !jsonObject.getString("modified").equals("null")) {
                publishDate = jsonObject.getString("modified");
            } else if (jsonObject.has("created") && !jsonObject.getString("created").equals("null")) {
                publishDate = jsonObject.getString("created");
            }
            filename = jsonObject.getString("filename");

            if (jsonObject.has("thumb")) {
                imagePath = jsonObject.getString("thumb");
            } else {
                // Without a thumb key, the thumbnail path is built from the video id.
                imagePath = "https://www.newssite.dk.example/media/grtv/user/" + id + "118X87.png";
            }

            if (jsonObject.has("artImage")) {
                artImagePath = jsonObject.getString("artImage");
            }

            if (jsonObject.has("shareUrl")) {
                shareUrl = jsonObject.getString("shareUrl");
            }

            if (jsonObject.has("poster")) {
                jsonObject.getString("poster");
            }

        } catch (NumberFormatException | JSONException e) {
            e.printStackTrace();
        }
    }

    public UserVideoItem(Intent intent) {
        if (intent.hasExtra("id")) {
            // The id extra must be a numeric String. With an int extra, getStringExtra returns
            // null and parseInt throws.
            id = Integer.parseInt(intent.getStringExtra("id"));
        }
        if (intent.hasExtra("jobStatus")) {
            // Falls back to UPLOADING when the extra is present but is not an int.
            jobStatus = intent.getIntExtra("jobStatus", UPLOADING);
        }
        if (intent.hasExtra("title")) {
            header = escapeTextStrings(intent.getStringExtra("title"));
        }
        if (intent.hasExtra("description")) {
            introduction = escapeTextStrings(intent.getStringExtra("description"));
        }
        if (intent.hasExtra("publishDate")) {
            publishDate = intent.getStringExtra("publishDate");
        }
        if (intent.hasExtra("filename")) {
            filename = intent.getStringExtra("filename");
        }
        if (intent.hasExtra("imagePath")) {
            imagePath = intent.getStringExtra("imagePath");
        }
        // artImagePath overwrites the imagePath set just above. Only when it is absent does
        // filePath produce a MINI_KIND thumbnail from the local video.
        if (intent.hasExtra("artImagePath")) {
            imagePath = intent.getStringExtra("artImagePath");
        } else if (intent.hasExtra("filePath")) {
            thumb = ThumbnailUtils.createVideoThumbnail(intent.getStringExtra("filePath"), MediaStore.Images.Thumbnails.MINI_KIND);
        }
    }

    /**
     * Returns null for every status except TRANSCODE_FINISHED, so an unfinished upload does not
     * open; shareUrl is added only when it is not empty.
     */
    public Intent generateIntent(Context context) {
        Intent intent = null;
        if (jobStatus == TRANSCODE_FINISHED) {
            intent = new Intent(context, VideoViewActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("filename", filename);
            intent.putExtra("header", header);
            intent.putExtra("introduction", introduction);
            intent.putExtra("publishDate", publishDate);
            intent.putExtra("videoType", "userVideo");
            intent.putExtra("imagePath", imagePath);
            intent.putExtra("artImagePath", artImagePath);

            if (!shareUrl.equals("")) {
                intent.putExtra("shareUrl", shareUrl);
            }
        }
        return intent;
    }

    @Override
    public void fillRow(ViewWrapper wrapper, Activity activity, ImageFetcher imageFetcher, boolean first) {
        wrapper.getTitle().setText(header);
        wrapper.getSubtitle().setText(introduction);
        TextView date = wrapper.getDate();
        if (date != null) {
            date.setText(publishDate);
        }

        // Progress views are shown for four states. UPLOAD_FINISHED and TRANSCODING show a full
        // bar with the success text, UPLOAD_FAILED shows the error text, and UPLOADING shows the
        // current percent, so 42 gives a bar at 42 and "42%". Other states leave these views
        // unchanged.
        if (jobStatus == UPLOADING || jobStatus == UPLOAD_FINISHED || jobStatus == TRANSCODING || jobStatus == UPLOAD_FAILED) {
            wrapper.getProgress().setVisibility(View.VISIBLE);
            wrapper.getProgressText().setVisibility(View.VISIBLE);

            if (jobStatus == TRANSCODING || jobStatus == UPLOAD_FINISHED) {
                wrapper.getProgress().setProgress(100);
                wrapper.getProgressText().setText(R.string.upload_video_succes);
            } else if (jobStatus == UPLOAD_FAILED) {
                wrapper.getProgressText().setText(R.string.error_uploading);
            } else {
                wrapper.getProgress().setProgress(upoloadingPercent);
                wrapper.getProgressText().setText(upoloadingPercent + "%");
            }
        }

        fillImage(wrapper, activity, imageFetcher);

        // Sets the success text without changing whether the progress text is visible.
        if (jobStatus == TRANSCODE_FINISHED) {
            wrapper.getProgressText().setText(R.string.upload_video_succes);
        }
    }

    @Override
    protected void fillImage(ViewWrapper wrapper, Activity activity, ImageFetcher imageFetcher) {
        ImageView icon = wrapper.getIcon(activity, getIconWidth(activity), getIconHeight(activity));
        icon.setImageDrawable(null);

        // A local thumbnail bitmap takes precedence over imagePath. With neither, the icon shrinks
        // to 0 by 0 but is still added to the layout.
        if (imagePath != null || thumb != null) {
            imageFetcher.setLoadingImage(getLoadingImage());

            icon.getLayoutParams().width = getIconWidth(activity);
            icon.getLayoutParams().height = getIconHeight(activity);

            if (thumb != null) {
                icon.setImageBitmap(thumb);
            } else {
                imageFetcher.loadImage(imagePath, icon);
            }

        } else {
            icon.getLayoutParams().width = 0;
            icon.getLayoutParams().height = 0;
        }

        wrapper.getWrapperLayout().addView(icon);
    }
}
