/*
 * Models one list entry parsed from a JSON object and draws it into a row held by a ViewWrapper.
 * The constructor cleans text through escapeTextStrings and screens the thumbnail through
 * setThumbnail. fillRow writes the title and subtitle, then calls fillImage, which sizes the icon
 * with getIconWidth and getIconHeight and passes the path to an ImageFetcher. generateIntent
 * builds the Intent that opens the entry. Subclasses override the parsing, setThumbnail, fillRow,
 * fillImage and the size and placeholder getters, so the base flow runs with their values.
 */
package items;

import adapters.ViewWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.ImageView;

import com.peldatra.MainActivity;
import com.peldatra.R;
import com.peldatra.TextViewActivity;

import images_library.ImageFetcher;

import java.util.Locale;

import library.ImageSizes;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {
    protected static final String TAG = "Item";
    /**
     * Shared by every Item: fillRow compares each id with this value to choose the highlighted
     * style, so with the default 0 an item whose id is 0 also gets that style.
     */
    public static int sponsoredRowID = 0;
    public static int sponsoredRowPos = 2;
    public int id;
    public String header;
    public String imagePath;
    public String introduction;
    public String publishDate;
    public String shareUrl;

    public Item() {
    }

    public Item(JSONObject jsonObject, String country) {
        try {
            // A missing key or a non-numeric id jumps to the catch, which leaves any field not yet
            // set at its default, 0 or null.
            id = Integer.parseInt(jsonObject.getString("id"));
            header = escapeTextStrings(jsonObject.getString("header"));
            introduction = escapeTextStrings(jsonObject.getString("introduction"));
            // escapeTextStrings turns a literal "null" into an empty string, so both an empty and
            // a "null" introduction fall back to startpageText.
            if (introduction.equals("")) {
                introduction = escapeTextStrings(jsonObject.getString("startpageText"));
            }

            imagePath = setThumbnail(jsonObject.getString("thumbnail"), country);
            publishDate = jsonObject.getString("publishDate");
            shareUrl = jsonObject.getString("websiteURL");
        } catch (NumberFormatException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the string "null" for an empty value, the literal "null" or this country's
     * placeholder thumbnail path; any other value passes through unchanged.
     */
    public String setThumbnail(String thumbnail, String country) {
        if (thumbnail.equals("") || thumbnail.equals("https://www.newssite." + country + ".example/media/00/_t") || thumbnail.equals("null")) {
            return "null";
        }
        return thumbnail;
    }

    /**
     * Returns an empty string for the literal "null"; otherwise it decodes &quot; and replaces the
     * control characters U+0080 and U+0091 with a euro sign and an apostrophe.
     */
    public String escapeTextStrings(String text) {
        if (text.equals("null")) {
            return "";
        }

        text = text.replace("&quot;", "\"");
        text = text.replace("\u0080", "\u20AC");
        text = text.replace("\u0091", "'");
        return text;
    }

    /**
     * The textType extra is added only when the context is a MainActivity, using its current tab
     * title in proper case, so a tab titled "NEWS" gives "News".
     */
    public Intent generateIntent(Context context) {
        Intent intent = new Intent(context, TextViewActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("header", header);
        intent.putExtra("shareUrl", shareUrl);

        if (MainActivity.class.isInstance(context)) {
            MainActivity activity = (MainActivity) context;
            intent.putExtra("textType", properCase(activity.getTabTitle(), activity.getLocale()));
        }

        return intent;
    }

    public void fillRow(ViewWrapper wrapper, Activity activity, ImageFetcher imageFetcher, boolean first) {
        // Both branches set the same views and differ only in text colour and background, so every
        // call repaints the row fully; the image is loaded only when first is true.
        if (sponsoredRowID != id) {
            Spanned Header = Html.fromHtml("<font color='#000000'>" + header + "</font>");
            wrapper.getTitle().setText(Header);
            Spanned Intro = Html.fromHtml("<font color='#000000'>" + introduction + "</font>");
            wrapper.getSubtitle().setText(Intro);
            wrapper.getTitle().setBackgroundColor(Color.WHITE);
            wrapper.getSubtitle().setBackgroundColor(Color.WHITE);
            if (first) {
                fillImage(wrapper, activity, imageFetcher);
            }
        } else {
            // Sponsored row is highlighted
            Spanned Header = Html.fromHtml("<font color='#000090'>" + header + "</font>");
            wrapper.getTitle().setText(Header);
            Spanned Intro = Html.fromHtml("<font color='#000090'>" + introduction + "</font>");
            wrapper.getSubtitle().setText(Intro);
            wrapper.getTitle().setBackgroundColor(0xEEEEEEFF);
            wrapper.getSubtitle().setBackgroundColor(0xEEEEEEFF);
            if (first) {
                fillImage(wrapper, activity, imageFetcher);
            }
        }
    }

    /**
     * Clears the old drawable first so the icon does not keep an earlier image. With a path, the
     * icon is sized from the size getters; without one it shrinks to 0 by 0. In both cases it is
     * added to the wrapper layout.
     */
    protected void fillImage(ViewWrapper wrapper, Activity activity, ImageFetcher imageFetcher) {
        ImageView icon = wrapper.getIcon(activity, getIconWidth(activity), getIconHeight(activity));
        icon.setImageDrawable(null);

        if (imagePath != null) {
            imageFetcher.setLoadingImage(getLoadingImage());

            icon.getLayoutParams().width = getIconWidth(activity);
            icon.getLayoutParams().height = getIconHeight(activity);

            // For icons wider than 118, the path is rewritten to the larger 145x107 version. The
            // rewrite is stored back in imagePath, so later calls start from the new path.
            if (getIconWidth(activity) > 118) {
                imagePath = imagePath.replace("118x87", "145x107");
            }

            imageFetcher.loadImage(imagePath, icon);
            Log.i("Load image", imagePath);

        } else {
            icon.getLayoutParams().width = 0;
            icon.getLayoutParams().height = 0;
        }

        wrapper.getWrapperLayout().addView(icon);
    }

    /**
     * Subclasses override this and getIconHeight so that fillImage works with their own sizes.
     */
    public int getIconWidth(Activity activity) {
        return ImageSizes.getTextListImageWidth(activity);
    }

    public int getIconHeight(Activity activity) {
        return ImageSizes.getTextListImageHeight(activity);
    }

    public int getLoadingImage() {
        return R.drawable.devil_no_image;
    }

    public String prepareMessageForHtml(String message) {
        // The pattern tries \r\n before \n, so a Windows line break becomes a single <br /> and no
        // stray \r is left behind.
        message = message.replaceAll("(\r\n|\n)", "<br />");
        return message;
    }

    /**
     * Keeps the first 16 characters, so "YYYY-MM-DD HH:MM:SS" becomes "YYYY-MM-DD HH:MM"; input
     * shorter than 16 characters throws StringIndexOutOfBoundsException.
     */
    public String removeSeconds(String dateTime) {
        return dateTime.substring(0, 16);
    }

    /**
     * Upper-cases the first character and lower-cases the rest with the given locale, so "hELLO"
     * gives "Hello"; empty input returns an empty string.
     */
    public String properCase(String s, Locale locale) {
        if (s.length() == 0) {
            return "";
        }
        if (s.length() == 1) {
            return s.toUpperCase(locale);
        }
        return s.substring(0, 1).toUpperCase(locale) + s.substring(1).toLowerCase(locale);
    }
}
