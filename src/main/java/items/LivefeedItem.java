/*
 * Represents one livefeed post. The constructor reads each JSON field only if it is present, using
 * an empty string otherwise, and sets imagePath to null when there is no usable avatar. fillRow
 * shows the username, the HTML-rendered message and the trimmed creation time, paints the spoiler
 * ranges from spoilerObject as white text on grey and marks the item as having a spoiler. It then
 * calls fillImage, which shows the avatar or a placeholder at avatar size. A post opens no screen,
 * so generateIntent returns null.
 */
package items;

import adapters.ViewWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldatra.R;

import images_library.ImageFetcher;

import library.ImageSizes;
import library.SpoilerObject;

import org.json.JSONException;
import org.json.JSONObject;

public class LivefeedItem extends Item {
    public String userId;
    public String message;
    public String created;
    public String username;
    /**
     * fillRow reads count ranges from this object's start and end lists, and a count of 0 means
     * the post has no spoilers.
     */
    public SpoilerObject spoilerObject = new SpoilerObject();
    /**
     * Set to true by fillRow when it paints spoilers, and read through getSpoiler.
     */
    private boolean haveSpoiler = false;

    public LivefeedItem(JSONObject object, String country) {
        try {
            userId = object.has("userId") ? object.getString("userId") : "";
            message = object.has("message") ? escapeTextStrings(object.getString("message")) : "";
            // Line breaks become <br /> so that Html.fromHtml in fillRow keeps them.
            if (!message.equals("")) {
                message = prepareMessageForHtml(message);
            }
            // Drops the seconds so the row shows the time to the minute.
            created = object.has("created") ? removeSeconds(object.getString("created")) : "";
            username = object.has("username") ? escapeTextStrings(object.getString("username")) : "";
            imagePath = object.has("avatar") ? setThumbnail(object.getString("avatar"), country) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the base version, this returns a real null for a missing avatar and puts this
     * country's site prefix in front of a relative avatar path.
     */
    public String setThumbnail(String thumbnail, String country) {
        if (thumbnail.equals("") || thumbnail.equals("/lay/avatar_missing.gif") || thumbnail.equals("null")) {
            return null;
        }
        return "https://www.newssite." + country + ".example" + thumbnail;
    }

    public void setSpoiler(boolean spoiler) {
        haveSpoiler = spoiler;
    }

    public boolean getSpoiler() {
        return haveSpoiler;
    }

    /**
     * A livefeed post opens no screen.
     */
    public Intent generateIntent(Context context) {
        return null;
    }

    public void fillRow(ViewWrapper wrapper, Activity activity, ImageFetcher imageFetcher, boolean first) {
        wrapper.getTitle().setText(username);
        TextView subTitle = wrapper.getSubtitle();
        Spanned livefeedMessage = Html.fromHtml(message);
        subTitle.setText(livefeedMessage);

        if (spoilerObject.count > 0) {
            setSpoiler(true);
            // The cast assumes the TextView keeps its text as a Spannable. The start and end
            // offsets point into the rendered text, after HTML tags have been removed.
            Spannable wordToSpan = (Spannable) subTitle.getText();
            for (int i = 0; i < spoilerObject.count; i++) {
                int start = spoilerObject.start.get(i);
                int end = spoilerObject.end.get(i);

                wordToSpan.setSpan(new BackgroundColorSpan(Color.GRAY), start, end, 0);
                wordToSpan.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, 0);
            }
        }

        wrapper.getLatest().setText(created);
        fillImage(wrapper, activity, imageFetcher);
    }

    /**
     * Unlike the base method, this does not clear the previous drawable. Without a path it shows
     * the avatar_missing placeholder at full size instead of shrinking the icon.
     */
    protected void fillImage(ViewWrapper wrapper, Activity activity, ImageFetcher imageFetcher) {
        ImageView icon = wrapper.getIcon(activity, getIconWidth(activity), getIconHeight(activity));
        RelativeLayout layout = wrapper.getWrapperLayout();
        if (imagePath != null) {
            imageFetcher.setLoadingImage(getLoadingImage());
            icon.getLayoutParams().width = getIconWidth(activity);
            icon.getLayoutParams().height = getIconHeight(activity);
            imageFetcher.loadImage(imagePath, icon);
            layout.addView(icon);
        } else {
            icon.setImageResource(getLoadingImage());
            layout.addView(icon);
        }
    }

    @Override
    public int getIconWidth(Activity activity) {
        return ImageSizes.getAvatarImageWidth(activity);
    }

    @Override
    public int getIconHeight(Activity activity) {
        return ImageSizes.getAvatarImageHeight(activity);
    }

    @Override
    public int getLoadingImage() {
        return R.drawable.avatar_missing;
    }
}
