/*
 * Models a placard, a promoted entry that points to a text, a video, a blog post or a live stream.
 * The constructor branches on the JSON type. A LiveStream reads its own keys and builds its header
 * image path from the country and id. Every other type reads the placard keys plus the first
 * present key out of textId, grtvId and blogId. generateIntent uses the type both to choose the
 * target activity and its extras and to log a select_content event to Firebase Analytics. fillRow
 * shows the header and the type label, and adds the introduction only on tablets.
 */
package items;

import adapters.ViewWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.BlogViewActivity;
import com.peldatra.LiveStreamActivity;
import com.peldatra.MyBaseActivity;
import com.peldatra.TextViewActivity;
import com.peldatra.VideoViewActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import images_library.ImageFetcher;

import library.DeviceFeatures;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacardItem extends Item {
    protected static final String TAG = "PlacardItem";
    public String sortOrder;
    /**
     * Stays "text" when the JSON has no type key, which then selects TextViewActivity.
     */
    public String type = "text";
    /**
     * The id of the linked text, video or blog. It stays 0 for live streams and when none of
     * textId, grtvId or blogId is present.
     */
    private int itemId = 0;
    private int postId;
    private String blogMessage;
    private String blogImagePath;
    private String username;
    private String avatar;
    private String filename;
    private String typeTrans;
    private FirebaseAnalytics mFirebaseAnalytics;

    public PlacardItem() {
    }


    public PlacardItem(JSONObject jsonObject, String country) {
        try {
            if (jsonObject.has("type")) {
                type = jsonObject.getString("type");
            }

            if (type.equals("LiveStream")) {
                id = Integer.parseInt(jsonObject.getString("id"));
                header = escapeTextStrings(jsonObject.getString("title"));
                publishDate = jsonObject.getString("start");
                shareUrl = jsonObject.getString("embedCode");
                imagePath = "https://www.newssite." + country + ".example/media/livepages/" + country + "/live_" + id + "_header.jpg";
            } else {
                id = Integer.parseInt(jsonObject.getString("placardId"));
                header = escapeTextStrings(jsonObject.getString("placardHeader"));
                introduction = escapeTextStrings(jsonObject.getString("placardText"));
                imagePath = jsonObject.getString("mediaPath");
                sortOrder = jsonObject.getString("sortorder");
                publishDate = jsonObject.getString("publishDate");
                shareUrl = jsonObject.getString("link");

                // The keys are checked in order and the first one that exists and is not JSON null
                // wins, so a placard carrying both textId and blogId only gets the text fields.
                if (jsonObject.has("textId") && !jsonObject.isNull("textId")) {
                    itemId = Integer.parseInt(jsonObject.getString("textId"));
                } else if (jsonObject.has("grtvId") && !jsonObject.isNull("grtvId")) {
                    itemId = Integer.parseInt(jsonObject.getString("grtvId"));
                    filename = jsonObject.getString("filename");
                } else if (jsonObject.has("blogId") && !jsonObject.isNull("blogId")) {
                    itemId = Integer.parseInt(jsonObject.getString("blogId"));
                    postId = Integer.parseInt(jsonObject.getString("postId"));
                    blogMessage = escapeTextStrings(jsonObject.getString("blogMessage"));
                    // BlogIndexItem.setBlogImage builds the blog image path from the raw path, the
                    // country and the post id.
                    blogImagePath = BlogIndexItem.setBlogImage(jsonObject.getString("blogImagePath"), country, postId);
                    username = jsonObject.has("username") ? escapeTextStrings(jsonObject.getString("username")) : "";
                    // Uses this class's setThumbnail, so a missing avatar becomes the string
                    // "null" and any other value gets the site prefix.
                    avatar = setThumbnail(jsonObject.getString("avatar"), country);
                }

                // Read for every type except LiveStream. If the key is missing, the exception
                // leaves typeTrans null but keeps the fields already read.
                typeTrans = jsonObject.getString("typeTrans");
            }
        } catch (NumberFormatException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A type outside the four cases leaves intent null, but the analytics event is still logged
     * with the text defaults.
     */
    public Intent generateIntent(Context context) {
        Intent intent = null;
        switch (type) {
            case "text":
                intent = new Intent(context, TextViewActivity.class);
                intent.putExtra("id", itemId);
                intent.putExtra("image", imagePath);
                intent.putExtra("shareUrl", shareUrl);
                intent.putExtra("textType", typeTrans);
                intent.putExtra("header", header);
                break;
            case "video":
                intent = new Intent(context, VideoViewActivity.class);
                intent.putExtra("id", itemId);
                intent.putExtra("filename", filename);
                intent.putExtra("header", header);
                intent.putExtra("introduction", introduction);
                intent.putExtra("publishDate", publishDate);
                intent.putExtra("artImagePath", imagePath);
                break;
            case "blog":
                intent = new Intent(context, BlogViewActivity.class);
                intent.putExtra("id", itemId);
                intent.putExtra("postId", postId);
                intent.putExtra("header", header);
                intent.putExtra("message", blogMessage);
                intent.putExtra("publishDate", publishDate);
                intent.putExtra("imagePath", blogImagePath);
                intent.putExtra("avatar", avatar);
                intent.putExtra("username", username);
                intent.putExtra("websiteURL", shareUrl);
                break;
            case "LiveStream":
                intent = new Intent(context, LiveStreamActivity.class);
                // The embed code held in shareUrl is sent under the key "LiveStream" and again as
                // websiteURL.
                intent.putExtra(type, shareUrl);
                intent.putExtra("websiteURL", shareUrl);
                intent.putExtra("id", id);
                intent.putExtra("title", header);
                intent.putExtra("artImagePath", imagePath);
                break;
        }

        // The cast requires the context to be a MyBaseActivity; any other Context throws
        // ClassCastException.
        MyBaseActivity activity = (MyBaseActivity) context;
        String item_category = "";
        String content_type = "";
        String item_name = "";
        String item_id = "";

        switch (type) {
            case "blog":
                item_category = "PLACARD";
                content_type = "Blog_Post_Open";
                item_name = "BlogID: " + postId + " PlacardID: " + id;
                item_id = postId + "";
                break;
            case "video":
                item_category = "PLACARD";
                content_type = "GRTV_Video_Play";
                item_name = "VideoID: " + itemId + " PlacardID: " + id;
                item_id = itemId + "";
                break;
            case "text":
                item_category = "PLACARD";
                content_type = "Text_View_Open";
                item_name = "TextID: " + itemId + " PlacardID: " + id;
                item_id = itemId + "";
                break;
            case "LiveStream":
                item_category = "PLACARD";
                content_type = "Livestream_Video_Play";
                // A live stream has no itemId, so the placard id fills both the video slot and the
                // placard slot.
                item_name = "VideoID: " + id + " PlacardID: " + id;
                item_id = id + "";
                break;
            default:
                item_category = "PLACARD";
                content_type = "Text_View_Open";
                item_name = "TextID: " + itemId + " PlacardID: " + id;
                item_id = itemId + "";
                break;
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Log.e("PLACARD", type + " item_name: " + id + "  " + itemId);
        Bundle params = new Bundle();
        params.putString("item_category", item_category);
        params.putString("content_type", content_type);
        params.putString("item_id", item_id + "");

        // Keep the logged item name within 100 characters
        String title = header;
        String str = " (" + item_name + ")";
        title += str;
        // A 95-character header plus " (TextID: 5 PlacardID: 7)", which is 25 characters, totals
        // 120, so the header is cut to 75 characters and the name ends up exactly 100 characters
        // long.
        if (title.length() > 100) {
            title = header.substring(0, 100 - str.length()) + str;
        }

        params.putString("item_name", title);
        // Reports the class name, PlacardItem, as the current screen before the select_content
        // event is logged.
        mFirebaseAnalytics.setCurrentScreen(activity, this.getClass().getSimpleName(), null);
        mFirebaseAnalytics.logEvent("select_content", params);
        return intent;
    }

    @Override
    public void fillRow(ViewWrapper wrapper, Activity activity, ImageFetcher imageFetcher, boolean first) {
        wrapper.getTitle().setText(header);
        wrapper.getTextType().setText(typeTrans);

        // The subtitle is filled and made visible only on tablets; on other devices its views are
        // left as they are.
        if (DeviceFeatures.isTablet(activity)) {
            TextView subTitle = wrapper.getSubtitle();
            subTitle.setText(introduction);
            subTitle.setVisibility(View.VISIBLE);
        }

        if (first) {
            fillImage(wrapper, activity, imageFetcher);
        }
    }

    @Override
    protected void fillImage(ViewWrapper wrapper, Activity activity, ImageFetcher imageFetcher) {
        // Uses the icon exactly as the wrapper provides it, with no resizing, no placeholder and
        // no adding to the layout, unlike Item.fillImage.
        ImageView icon = wrapper.getIcon();
        if (imagePath != null) {
            imageFetcher.loadImage(imagePath, icon);
        }
    }

    @Override
    public String setThumbnail(String thumbnail, String country) {
        // Treats a bare "avatar_missing.gif" as missing and returns the string "null" for a
        // missing avatar; other values get this country's site prefix.
        if (thumbnail.equals("") || thumbnail.equals("avatar_missing.gif") || thumbnail.equals("null")) {
            return "null";
        }
        return "https://www.newssite." + country + ".example" + thumbnail;
    }
}
