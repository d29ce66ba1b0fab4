/*
 * Models one forum in the forum index, parsed from JSON and shown as a row of name, HTML
 * description and a latest line with the last subject in bold and its time. Its intent opens
 * ForumThreadActivity with the forum id, name, description and thread count. fillRow does not call
 * fillImage, so these rows get no icon from this class.
 */
package items;

import adapters.ViewWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.peldatra.ForumThreadActivity;
import com.peldatra.R;

import images_library.ImageFetcher;

import library.ImageSizes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a forum index item having all information.
 */
public class ForumIndexItem extends Item {

    /*******************************************************
     *                      ATTRIBUTES                     *
     *******************************************************/

    /** Attributes */
    public int    nrThreads;
    /**
     * Subject of the latest post, shown in bold by getLatest.
     */
    public String subject;
    public String lastPostTime;

    /*******************************************************
     *                   CONSTRUCTORS                      *
     *******************************************************/

    /**
     * Constructor for the class ForumIndexItem.
     */
    public ForumIndexItem() { super(); }

    /**
     * Constructor with JSON related parameterization for constructing the class ForumIndexItem.
     */
    public ForumIndexItem(JSONObject forumIndex) {
        super();

        try {
            // Keys are read with no has check, so the first missing key or a non-numeric id or
            // nrThreads stops parsing and leaves the remaining fields unset; the exception is only
            // printed.
            id            = Integer.parseInt(forumIndex.getString("id"));
            header        = escapeTextStrings(forumIndex.getString("name"));
            introduction  = escapeTextStrings(forumIndex.getString("description"));
            // The time is stored after removeSeconds, so getLatest shows it as stored.
            lastPostTime  = removeSeconds(forumIndex.getString("lastPostTime"));
            subject       = escapeTextStrings(forumIndex.getString("subject"));
            nrThreads     = Integer.parseInt(forumIndex.getString("nrThreads"));
        } catch (NumberFormatException | JSONException e) { e.printStackTrace(); }
    }

    /**
     * This method is responsible to generate a forum intent with all data.
     * @param context Attribute that expresses the application context.
     * @return Returns the intent of the entity.
     */
    @Override
    public Intent generateIntent(Context context) {
        // id and nrThreads go in as int extras, header and introduction as strings.
        Intent intent = new Intent(context, ForumThreadActivity.class);

        intent.putExtra("id"          , id          );
        intent.putExtra("header"      , header      );
        intent.putExtra("introduction", introduction);
        intent.putExtra("nrThreads"   , nrThreads   );

        return intent;
    }

    @Override
    public void fillRow(ViewWrapper viewWrapper, Activity activity, ImageFetcher imageFetcher, boolean latestOnlyBold) {
        viewWrapper.getTitle   ().setText(header);
        viewWrapper.getSubtitle().setText(Html.fromHtml(prepareMessageForHtml(introduction)));
        // The localized latest label and a colon are prefixed before HTML parsing, followed by the
        // bold subject and the time.
        String latestText = activity.getString(R.string.latest) + ": ";
        viewWrapper.getLatest  ().setText(Html.fromHtml(latestText + getLatest()));
    }

    /**
     * Returns HTML, so callers pass it through Html.fromHtml; a null subject would show as the
     * text null.
     */
    public String getLatest() { return " <b>" + subject + "</b> " + lastPostTime; }

    /**
     * Folder image size, not avatar size, is reported for these rows.
     */
    @Override
    public int getIconWidth(Activity activity) { return ImageSizes.getFolderImageWidth(activity); }

    @Override
    public int getIconHeight(Activity activity) { return ImageSizes.getFolderImageHeight(activity); }

    @Override
    public int getLoadingImage() { return R.drawable.ic_action_collection; }
}
