/*
 * Models one thread row from a forum list or a text comment list, parsed from JSON and opened in
 * ForumViewActivity. Whether the JSON carries id or textId decides both the id and the metaType
 * sent with the intent. fillRow first runs the inherited row filling, then overwrites title,
 * subtitle and latest line, marking sticky or typed threads with a prefix and closed ones with
 * strike-through. generateIntent logs a Firebase select-content event first, so its context must
 * be a MyBaseActivity.
 */
package items;

import adapters.ViewWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.peldatra.ForumViewActivity;
import com.peldatra.MyBaseActivity;
import com.peldatra.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import images_library.ImageFetcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a forum thread item having all information.
 */
public class ForumThreadItem extends Item {

    /*******************************************************
     *                      ATTRIBUTES                     *
     *******************************************************/

    public static final String TAG = "ForumThreadItem";
    /** Attributes */
    private int     forumId;
    /**
     * True only when the sticky key exists and holds a non-zero number.
     */
    private boolean sticky;
    public  int     nrThreads;
    public  String  lastPostTime;
    private String  lastUserName;
    public  int     lastPostTimeStamp;
    public  int     nrPostsInForum;
    public  int     lastPostId;
    /**
     * FORUM when the JSON had id, TEXTCOMMENT when it had textId instead.
     */
    private String metaType;
    /**
     * Index into the textTypes string array; zero means no type prefix.
     */
    private int textTypeId;
    private String websiteURL;
    /**
     * Empty means open; any other text makes fillRow strike the title through.
     */
    private String closedMotivation = "";

    /**
     * Assigned on each generateIntent call and used only there.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /*******************************************************
     *                   CONSTRUCTORS                      *
     *******************************************************/
    /**
     * Constructor with JSON related parameterization for constructing the class ForumThreadItem.
     */
    public ForumThreadItem(JSONObject forumThreads, String domain) {
        super();


        try {
            // With neither id nor textId, getString throws and the item keeps default values.
            if(forumThreads.has("id")) {
                id = Integer.parseInt(forumThreads.getString("id"));
                metaType = "FORUM";
            } else {
                id = Integer.parseInt(forumThreads.getString("textId"));
                metaType = "TEXTCOMMENT";
            }

            // A missing forumId defaults to 1.
            forumId      = (forumThreads.has("forumId") ? Integer.parseInt(forumThreads.getString("forumId")) : 1);
            header       = escapeTextStrings(forumThreads.getString("subject"));
            introduction = escapeTextStrings(forumThreads.getString("firstUsername"));
            sticky       = (forumThreads.has("sticky")     && Integer.parseInt(forumThreads.getString("sticky")) != 0 ? true : false);
            lastPostTime = removeSeconds(forumThreads.getString("lastPostTime"));
            lastUserName = escapeTextStrings(forumThreads.getString("lastUsername"));
            textTypeId   = (forumThreads.has("textTypeId") ? Integer.parseInt(forumThreads.getString("textTypeId")) : 0);
            websiteURL   = (forumThreads.has("websiteURL") ? forumThreads.getString("websiteURL") : "https://www.peldatra." + domain);
            // A missing closedMotivation stays empty, so the title is not struck through.
            closedMotivation = (forumThreads.has("closedMotivation")  ? forumThreads.getString("closedMotivation") : "");

        } catch (NumberFormatException | JSONException e) { e.printStackTrace(); }
    }

    /**
     * This method is responsible to generate a forum intent with all data.
     * @param context Attribute that expresses the application context.
     * @return Returns the intent of the entity.
     */
    @Override
    public Intent generateIntent(Context context) {

        // The cast throws ClassCastException unless the context is a MyBaseActivity.
        MyBaseActivity myBaseActivity = (MyBaseActivity) context;

        //------------------- firebase events -------------------
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(myBaseActivity);
        //logging action (categoryId&threadId) for analytics
        Bundle analyticsBundle = new Bundle();
        // Sets the category name for this action as a custom dimension
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "FORUM");
        analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Forum_Thread_Open");
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, id + "");
        String analyticThreadText;
        String analyticThreadLabel = header + " (ForumID: " + forumId + " ThreadID: " + id + ")";
        // The label is capped at 100 characters by shortening the header and keeping the id suffix
        // whole. Example: forumId 1 and id 7 give the 25 character suffix " (ForumID: 1 ThreadID:
        // 7)", so a 140 character header is cut to 75 characters.
        if (analyticThreadLabel.length() > 100) {
            analyticThreadText = header.substring(0, 100 - (" (ForumID: " + forumId + " ThreadID: " + id + ")").length()) + " (ForumID: " + forumId + " ThreadID: " + id + ")";
        } else {
            analyticThreadText = analyticThreadLabel;
        }
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, analyticThreadText);
        mFirebaseAnalytics.setCurrentScreen(myBaseActivity, this.getClass().getSimpleName(), null);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
        //----------------- end of firebase events ----------------

        Intent intent = new Intent(context, ForumViewActivity.class);
        // The thread id goes under the threadId key here, whereas the other items use id.
        intent.putExtra("threadId"    , id);
        intent.putExtra("metaType"    , metaType);
        intent.putExtra("forumId"     , forumId);
        intent.putExtra("header"      , header);
        intent.putExtra("introduction", introduction);
        intent.putExtra("websiteURL"  , websiteURL);
        intent.putExtra("closedMotivation"  , closedMotivation);

        return intent;
    }

    private String getLatest() { return " <b>" + lastUserName + "</b> " + lastPostTime; }

    @Override
    public void fillRow(ViewWrapper viewWrapper, Activity activity, ImageFetcher imageFetcher, boolean latestOnlyBold) {
        // Inherited filling runs first; the title, subtitle and latest text set below replace
        // whatever it wrote.
        super.fillRow(viewWrapper, activity, imageFetcher, latestOnlyBold);

        String latestText = activity.getString(R.string.latest) + ": ";
        TextView title = viewWrapper.getTitle();
        // The strike-through flag is cleared first so a reused title view from a closed thread
        // does not keep it for an open one.
        title.setPaintFlags(title.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        // Sticky wins over the type prefix; a textTypeId beyond the textTypes array throws
        // ArrayIndexOutOfBoundsException.
        if(sticky)
            title.setText(activity.getString(R.string.sticky) + ": " + header);
        else if(textTypeId != 0)
            title.setText(activity.getResources().getStringArray(R.array.textTypes)[textTypeId] + ": " + header);
        else
            title.setText(header);
        if(!closedMotivation.equals( ""))
            title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        viewWrapper.getSubtitle().setText(introduction);
        viewWrapper.getLatest  ().setText(Html.fromHtml(latestText + getLatest()));
    }

    @Override
    protected void fillImage(ViewWrapper viewWrapper, Activity activity, ImageFetcher imageFetcher) {
        // Ignores the fetcher: sticky threads get the sticky drawable, all others the read icon.
        if(sticky)
            viewWrapper.getIcon().setImageResource(R.drawable.sticky);
        else
            viewWrapper.getIcon().setImageResource(R.drawable.ic_action_read);
    }
}
