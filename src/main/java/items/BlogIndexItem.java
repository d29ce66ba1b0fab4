/*
 * Turns one blog entry from a JSON object into a list row and into an intent that opens
 * BlogViewActivity. The JSON constructor parses and normalises the fields once, building absolute
 * avatar and blog image URLs from the domain, and the later calls only read those fields. fillRow
 * shows subject, message and a bold author plus date line, then hands the avatar to the inherited
 * image filling. generateIntent logs a Firebase select-content event before packing the fields as
 * extras, so the context passed to it must be a MyBaseActivity.
 */
package items;

import adapters.ViewWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.peldatra.BlogViewActivity;
import com.peldatra.MyBaseActivity;
import com.peldatra.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import images_library.ImageFetcher;

import library.ImageSizes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a blog index item and is responsible to fill its row.
 */
public class BlogIndexItem extends Item {

    /** Attributes */
    public String username;
    /**
     * Post number used both as an intent extra and as a directory in the blog image URL.
     */
    private int    postId;
    private String message;
    private String blogImagePath;
    private String websiteURL;

    /**
     * Assigned on each generateIntent call and read only there.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Constructor for the class BlogIndexItem.
     */
    public BlogIndexItem() {
        super();
    }

    /**
     * Constructor with JSON related parameterization for constructing the class BlogIndexItem.
     */
    public BlogIndexItem(JSONObject blogIndex
            ,
                         String domain
                         ) {
        super();

        try {
            // Parsing stops at the first missing key or non-numeric number; fields assigned before
            // it keep their values and the rest stay at their defaults, since the exception is
            // only printed.
            id = Integer.parseInt(blogIndex.getString("id"));
            header
                    = escapeTextStrings(blogIndex.getString("subject"));

            // Prefers username and falls back to userUniqueName; with neither key username stays
            // null, and getLatest would then print the text null.
            if(blogIndex.has("username")) { username = escapeTextStrings(blogIndex.getString("username")); }
            else if(blogIndex.has("userUniqueName")) { username = escapeTextStrings(blogIndex.getString("userUniqueName")); }

            message           = (blogIndex.has("message")  ? escapeTextStrings(blogIndex.getString("message")) : ""  );
            // postId must be set before setBlogImage runs two lines below, because that method
            // puts postId into the URL.
            postId            = Integer.parseInt(blogIndex.getString("postId"));
            imagePath         = setThumbnail  (blogIndex.getString("avatar"), domain);
            blogImagePath     = setBlogImage  (blogIndex.getString("image")  , domain);
            publishDate       = removeSeconds (blogIndex.getString("created"));
            // Without a websiteURL key the site address is built from the domain alone.
            websiteURL        = (blogIndex.has("websiteURL") ? blogIndex.getString("websiteURL") : "https://www.peldatra." + domain);



        }
        catch (NumberFormatException | JSONException e) { e.printStackTrace(); }
    }

    @Override
    public Intent generateIntent(Context context) {
        // The cast throws ClassCastException if the context is not a MyBaseActivity.
        MyBaseActivity myBaseActivity = (MyBaseActivity) context;

        //------------------- firebase events -------------------
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(myBaseActivity);
        //logging action (postId&threadId) for analytics
        Bundle analyticsBundle = new Bundle();
        // Sets the category name for this action as a custom dimension
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "BLOG");
        analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Blog_Thread_Open");
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, id + "");
        String analyticThreadText;
        String analyticThreadLabel = header + " (PostID: " + postId + " ThreadID: " + id + " Username: " + this.username + ")";
        // The analytics label is capped at 100 characters by cutting the header and keeping the id
        // suffix whole. Example: postId 5, id 7 and username bob give a 38 character suffix, so a
        // 120 character header is cut to 62 characters and the label is exactly 100.
        if (analyticThreadLabel.length() > 100) {
            analyticThreadText = header.substring(0, 100 - (" (PostID: " + postId + " ThreadID: " + id + " Username: " + this.username + ")").length()) + " (PostID: " + postId + " ThreadID: " + id + " Username: " + this.username + ")";
        } else {
            analyticThreadText = analyticThreadLabel;
        }
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, analyticThreadText);
        mFirebaseAnalytics.setCurrentScreen(myBaseActivity, this.getClass().getSimpleName(), null);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
            //----------------- end of firebase events ----------------

        Intent intent = new Intent(context, BlogViewActivity.class);

        // Note the imagePath extra carries blogImagePath while the avatar extra carries the item's
        // imagePath field.
        intent.putExtra("id", id);
        intent.putExtra("postId", postId);
        intent.putExtra("header", header);
        intent.putExtra("message",  message);
        intent.putExtra("publishDate", publishDate);
        intent.putExtra("imagePath", blogImagePath);
        intent.putExtra("avatar", imagePath);
        intent.putExtra("username", username);
        intent.putExtra("websiteURL", websiteURL);

        return intent;
    }

    @Override
    public void fillRow(ViewWrapper wrapper, Activity activity, ImageFetcher imageFetcher, boolean latestOnlyBold) {
        wrapper.getTitle()   .setText(header);
        wrapper.getSubtitle().setText(message);
        // getLatest returns HTML with the author in bold, so it goes through Html.fromHtml rather
        // than plain setText.
        wrapper.getLatest()  .setText(Html.fromHtml(getLatest()));

        fillImage(wrapper, activity, imageFetcher);
    }

    @Override
    public String setThumbnail(String thumbnail, String domain) {
        // Empty, avatar_missing.gif or the literal null give the string "null" rather than a Java
        // null; any other value is a path appended to the host built from the domain.
        return (!thumbnail.equals("") && !thumbnail.equals("avatar_missing.gif") && !thumbnail.equals("null") ? "https://www.peldatra." + domain + thumbnail : "null");
    }

    public String setBlogImage(String blogImage, String domain) {
        // Empty, the literal null, or the host's /media/00/_t placeholder give Java null;
        // otherwise the image goes under /media/forum/ plus domain plus postId, so image "/a.jpg"
        // with postId 5 ends in "/5/a.jpg".
        return (!blogImage.equals("") && !blogImage.equals("https://www.peldatra." + domain + "/media/00/_t") && !blogImage.equals("null") ? "https://www.peldatra." + domain + "/media/forum/" + domain +"/" + postId + blogImage : null);
    }

    /**
     * Same rule as the instance method, with postId passed in so no item instance is needed.
     */
    public static String setBlogImage(String blogImage, String domain, int postId) {
        return (!blogImage.equals("") && !blogImage.equals("https://www.peldatra." + domain + "/media/00/_t") && !blogImage.equals("null") ? "https://www.peldatra." + domain + "/media/forum/" + domain + "/" + postId + blogImage : null);
    }

    @Override
    public int getIconWidth(Activity activity) { return ImageSizes.getAvatarImageWidth(activity);  }

    @Override
    public int getIconHeight(Activity activity) { return ImageSizes.getAvatarImageHeight(activity); }

    public String getLatest() { return " <b>" + username + "</b> " + publishDate; }

    @Override
    public int getLoadingImage() { return R.drawable.avatar_missing; }
}
