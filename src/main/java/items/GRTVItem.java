/*
 * Describes one video, built from JSON or from separate strings, whose intent opens
 * VideoViewActivity with its id, file name, texts, thumbnail and larger art image path. It
 * overrides only generateIntent.
 */
package items;

import android.content.Context;
import android.content.Intent;

import com.peldatra.VideoViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GRTVItem extends Item {

    /** Attributes */
    public static final String TAG = "GRTVItem";
    private String artImagePath;
    /**
     * Set to an empty string by the no-argument constructor.
     */
    public String  filename;

    /**
     * Constructor for the class GRTVItem.
     */
    public GRTVItem() { super(); filename = ""; }

    /**
     * Constructor with JSON related parameterization for constructing the class GRTVItem.
     */
    public GRTVItem(JSONObject grtvItem) {
        super();

        try {
            // The first missing key or bad id stops parsing, with the exception only printed.
            id           = Integer.parseInt    (grtvItem.getString("id"));
            header = escapeTextStrings(grtvItem.getString("title"));
            introduction = escapeTextStrings(grtvItem.getString("description"));
            publishDate  = grtvItem.getString("publishDate");
            filename     = grtvItem.getString("filename");
            imagePath    = grtvItem.getString("thumbnail");
            artImagePath = grtvItem.getString("artImage");
        } catch (NumberFormatException | JSONException e) { e.printStackTrace(); }
    }

    /**
     * Unlike the JSON constructor, a non-numeric id throws NumberFormatException to the caller,
     * and a null thumbnail throws on the replace call below.
     */
    public GRTVItem(String id, String publishDate, String title, String intro, String filename, String thumbnail) {
        super();
        this.id      = Integer.parseInt(id);
        this.header  = escapeTextStrings(title);
        this.introduction = escapeTextStrings(intro);
        this.publishDate = publishDate;

        this.filename     = filename;
        this.imagePath    = thumbnail;
        // The art image path is derived by swapping w170 for w650, so ".../w170/clip.jpg" becomes
        // ".../w650/clip.jpg"; a thumbnail without w170 is used unchanged.
        this.artImagePath = imagePath.replace("w170", "w650");
    }

    /**
     * This method is responsible to generate a video intent with all data.
     * @param context Attribute that contains the class context.
     * @return Returns the intent of the entity.
     */
    @Override
    public Intent generateIntent(Context context) {

        Intent intent = new Intent(context, VideoViewActivity.class);

        intent.putExtra("id"          , id          );
        intent.putExtra("filename"    , filename    );
        intent.putExtra("header"      , header      );
        intent.putExtra("introduction", introduction);
        intent.putExtra("publishDate" , publishDate );
        intent.putExtra("imagePath"   , imagePath   );
        intent.putExtra("artImagePath", artImagePath);

        return intent;
    }

}
