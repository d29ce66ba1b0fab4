/*
 * Represents one gallery entry that is either an image or a video, chosen by the JSON itemType.
 * The type decides which JSON keys are read, which activity the intent opens and what share path
 * is returned. Images open MediaDetailActivity by media id alone, while videos open
 * VideoViewActivity with their texts and paths.
 */
package items;

import android.content.Context;
import android.content.Intent;

import com.peldatra.MediaDetailActivity;
import com.peldatra.VideoViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a gallery Item.
 */
public class GalleryItem extends Item {

    /** Constants */
    public  static final int IMAGE = 1;
    public  static final int VIDEO = 2;
    /**
     * IMAGE or VIDEO after the JSON constructor; zero after the no-argument one, where
     * generateIntent returns null and getSharePath returns an empty string.
     */
    public              int type;
    public  String thumbPath;
    private String filename;

    /**
     * Constructor for the class GalleryItem.
     */
    public GalleryItem() { super(); }

    /**
     * Constructor with JSON related parameterization for constructing the class GalleryItem.
     */
    public GalleryItem(JSONObject galleryItem) {
        super();

        try {
            // Only the exact value video gives VIDEO; any other itemType is treated as an image.
            type = (galleryItem.getString("itemType").equals("video") ? VIDEO : IMAGE);

            if     (type == IMAGE) {
                // Images take their id from mediaId, videos from id.
                id = Integer.parseInt(galleryItem.getString("mediaId"));
                imagePath = galleryItem.getString("path");
                thumbPath = galleryItem.getString("thumbPath");
            }

            else if(type == VIDEO) {
                id = Integer.parseInt(galleryItem.getString("id"));
                imagePath = galleryItem.getString("path");
                thumbPath = galleryItem.getString("thumbPath");
                filename  = galleryItem.getString("filename");
                header   = galleryItem.getString("title");
                introduction = galleryItem.getString("description");
                publishDate = galleryItem.getString("publishDate");
            }
        }
        catch (NumberFormatException | JSONException e) { e.printStackTrace(); }
    }

    /**
     * Generate intent based on type
     * @param context Attribute that contains the application context.
     * @return Returns the corresponding intent.
     */
    @Override
    public Intent generateIntent(Context context) {
        Intent intent = null;

        if     (type == IMAGE) {
            intent = new Intent(context, MediaDetailActivity.class);

            intent.putExtra("mediaId", id);
        }
        else if(type == VIDEO) {
            intent = new Intent(context, VideoViewActivity.class);

            intent.putExtra("id"          , id          );
            intent.putExtra("filename"    , filename    );
            intent.putExtra("header"      , header);
            intent.putExtra("introduction", introduction);
            intent.putExtra("publishDate" , publishDate );
            // The video's full path is sent as artImagePath; thumbPath is not sent.
            intent.putExtra("artImagePath", imagePath);
        }

        return intent;
    }

    /**
     * Images share their path directly; videos share a /grtv/?id= page on the domain's host, so id
     * 42 gives a URL ending in "/grtv/?id=42".
     */
    public String getSharePath(String domain) {
        if(type == IMAGE)
            return imagePath;
        else if(type == VIDEO)
            return "https://www.peldatra." + domain + "/grtv/?id=" + id;
        else
            return "";
    }
}
