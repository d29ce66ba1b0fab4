/*
 * Represents one post inside a blog thread, parsed from JSON and shown as a row with subject, HTML
 * introduction and creation date. Its intent opens BlogViewActivity and takes the username from
 * the hosting BlogThreadActivity, so the context given to generateIntent must be that activity.
 * JSON threadId becomes id while JSON id becomes postId.
 */
package items;

import adapters.ViewWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.peldatra.BlogThreadActivity;
import com.peldatra.BlogViewActivity;

import images_library.ImageFetcher;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogThreadItem extends Item {

    /** Attributes */
    public  int postId;
    private String message;
    private String websiteURL;

    /**
     * Constructor for the class BlogThreadItem.
     */
    public BlogThreadItem() { super(); }

    /**
     * Constructor with JSON related parameterization for constructing the class BlogThreadItem.
     */
    public BlogThreadItem(JSONObject blogThread
            ,
                          String domain
                          ) {
        super();

        try {
            // A missing key or bad number ends parsing there, with the exception only printed, so
            // later fields keep their defaults.
            id           = Integer.parseInt(blogThread.getString("threadId"));
            header = escapeTextStrings(blogThread.getString("subject"));
            // The introduction is prepared for HTML once here, and fillRow later renders it with
            // Html.fromHtml.
            introduction = prepareMessageForHtml(escapeTextStrings(blogThread.getString("introduction")));
            message      = escapeTextStrings(blogThread.getString("message"));
            // The creation time is stored as received, with no removeSeconds call, and fillRow
            // shows it as is.
            publishDate  = blogThread.getString("created");
            // postId is assigned before setThumbnail on the next line because the image URL
            // contains it.
            postId       = Integer.parseInt(blogThread.getString("id"));
            imagePath    = setThumbnail (blogThread.getString("image"), domain);
            websiteURL   = (blogThread.has("websiteURL") ? blogThread.getString("websiteURL") : "https://www.peldatra." + domain);
        }
        catch (NumberFormatException | JSONException e) { e.printStackTrace(); }
    }

    @Override
    public Intent generateIntent(Context context) {
        Intent intent = new Intent(context, BlogViewActivity.class);
        // Throws ClassCastException unless the context is a BlogThreadActivity; the username comes
        // from that screen, not from the JSON.
        String username = ((BlogThreadActivity) context).getUsername();

        intent.putExtra("id", id);
        intent.putExtra("postId", postId);
        intent.putExtra("header", header);
        intent.putExtra("message", message);
        intent.putExtra("publishDate", publishDate);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("username", username);
        intent.putExtra("websiteURL", websiteURL);

        return intent;
    }

    @Override
    public void fillRow(ViewWrapper wrapper, Activity activity, ImageFetcher imageFetcher, boolean latestOnlyBold) {
        wrapper.getTitle()   .setText(header);
        wrapper.getSubtitle().setText(Html.fromHtml(introduction));
        wrapper.getLatest()  .setText(publishDate);

        fillImage(wrapper, activity, imageFetcher);
    }

    @Override
    public String setThumbnail(String thumbnail, String domain) {
        // Empty, the literal null, or the /media/00/_t placeholder give Java null; otherwise the
        // image is placed under /media/forum/ plus domain plus postId, as in
        // BlogIndexItem.setBlogImage.
        return (!thumbnail.equals("") && !thumbnail.equals("https://www.peldatra." + domain + "/media/00/_t") && !thumbnail.equals("null") ? "https://www.peldatra." + domain + "/media/forum/" + domain +"/" + postId + thumbnail : null);
    }
}
