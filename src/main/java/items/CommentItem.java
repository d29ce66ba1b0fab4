/*
 * Holds one comment of a comment list and draws it into a row. The constructor reads the JSON,
 * prepares the message as HTML and passes it through Comments.removeTags together with
 * spoilerObject; fillRow later reads spoilerObject's count, start and end lists. When spoiler
 * ranges exist they are painted white on gray, and a tap on the text stores the spoiler message
 * and the tapped view on the hosting MyBaseCommentListActivity before a confirmation dialog is
 * shown with the BTL listener. Otherwise the message is shown as HTML with links made clickable.
 */
package items;

import adapters.ViewWrapper;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.MyBaseCommentListActivity;
import com.peldatra.R;

import images_library.ImageFetcher;

import library.AuxClass;
import library.BTL;
import library.Comments;
import library.ImageSizes;
import library.SpoilerObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a comment of a comment list.
 */
public class CommentItem extends Item {

    /**
     * Passed to Comments.removeTags in the constructor; its count, start, end and message are read
     * later by fillRow and the click handler.
     */
    public SpoilerObject spoilerObject = new SpoilerObject();
    public String userId;
    public String username;
    public String created;
    public String message;
    public long   modifiedStamp;
    public int    commentId;
    /**
     * Set true by fillRow when spoiler ranges exist and checked by the click handler; nothing in
     * this class sets it back to false.
     */
    public boolean haveSpoiler = false;
    /**
     * Subtitle view of the last row filled; the click handler uses this field, not the clicked
     * view, to reset focusability.
     */
    TextView subtitle = null;
    /**
     * Listener handed to the spoiler confirmation dialog together with the BTL.SPOILER code.
     */
    private BTL cteateListener;


    /*******************************************************
     *                      CONSTRUCTORS                   *
     *******************************************************/

    /**
     * Constructor for the class CommentItem.
     * @param commentData Attribute that expresses the comment json data.
     * @param domain Attribute that expresses the comment http url domain.
     */
    public CommentItem(JSONObject commentData, String domain,Activity activity,BTL cteateListener) { super();
        try {
            // Each key is checked with has before it is read, so a missing key only leaves that
            // field at its fallback value.
            this.cteateListener =cteateListener;

            userId = (commentData.has("userId") ? commentData.getString("userId") : "");
            message   = (commentData.has("message")   ? escapeTextStrings(commentData.getString("message")) : "");

            // An empty message skips HTML preparation and removeTags entirely.
            if (!message.equals("")) {//strip tags sopiler
                message = prepareMessageForHtml(message);
                message = Comments.removeTags(message,activity,spoilerObject);
            }

            created   = (commentData.has("created")   ? removeSeconds(commentData.getString("created")) : "");
            username = (commentData.has("username") ? escapeTextStrings(commentData.getString("username")) : "");
            // A missing avatar key gives an empty path while setThumbnail can give null; fillImage
            // treats both as no image.
            imagePath  = (commentData.has("avatar")  ? setThumbnail(commentData.getString("avatar"), domain) : "");
            // Zero stands for a missing modifiedStamp or id.
            modifiedStamp = (commentData.has("modifiedStamp") ? commentData.getLong("modifiedStamp") : 0);
            commentId = (commentData.has("id") ? commentData.getInt("id") : 0);

        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * This method returns the thumbnail image URL and NULL if not exist.
     * @param thumbnail Attribute that contains the name of the url.
     * @param domain Attribute that contains the domain where the content is to be retrieved.
     * @return Returns the URL.
     */
    @Override
    public String setThumbnail(String thumbnail, String domain) {
        // Empty, the literal null, or /lay/avatar_missing.gif return Java null; anything else is a
        // path appended to the host built from the domain.
        return (!thumbnail.equals("") && !thumbnail.equals("/lay/avatar_missing.gif") && !thumbnail.equals("null") ? "https://www.peldatra." + domain + thumbnail : null);
    }

    /**
     * This method is responsible to set the spoiler flag variable.
     */
    public void setSpoiler(  boolean haveSpoiler){
        this.haveSpoiler = haveSpoiler;
    }

    /*******************************************************
     *                     OVERRIDEN METHODS               *
     *******************************************************/

    @Override
    public void fillRow(ViewWrapper viewWrapper, final Activity activity, ImageFetcher imageFetcher, boolean latestOnlyBold) {
            viewWrapper.getTitle().setText(username);

            subtitle = viewWrapper.getSubtitle();
            viewWrapper.getDate().setText(created);
            // Spoiler ranges are applied to the message text as stored; HTML rendering and
            // linkifying happen only in the else branch.
            if (spoilerObject.count>0){
                setSpoiler(true);
                Spannable spannable= new SpannableString(message);
                int start;
                int end;
                final int color =Color.GRAY;
                // Ranges are read pairwise by index, so both lists must hold at least count
                // entries and each end must lie within the message, or setSpan throws; start 4 and
                // end 10 cover characters 4 to 9.
                for (int i = 0; i< spoilerObject.count; i++) {
                    start = spoilerObject.start.get(i);
                    end = spoilerObject.end.get(i);
                    spannable.setSpan(new BackgroundColorSpan(color),
                            start,
                            end,
                            0);
                    // White text over a gray background marks each spoiler range.
                    spannable.setSpan(new ForegroundColorSpan(Color.WHITE),
                            start,
                            end,
                            0);

                }

                subtitle.setText(spannable);
                subtitle.setFocusable(true);
                subtitle.setFocusableInTouchMode(true);

            }
            else {
                // prepareMessageForHtml runs again here on a message the constructor already
                // prepared when it was non-empty.
                subtitle.setText(Html.fromHtml(prepareMessageForHtml(message)));
                //check for links
                Linkify.addLinks(subtitle,  Linkify.ALL);
            }

        //spoiler OnClickListener for view message
            subtitle.setOnClickListener(new View.OnClickListener() {
                // The listener is set on every row; for rows without spoilers a tap only makes the
                // subtitle focusable.
                @Override
                public void onClick(View v) {
                    //get message for sopiler and text view obj
                    if (haveSpoiler){

                        // The cast throws ClassCastException unless the activity is a
                        // MyBaseCommentListActivity; the spoiler text and tapped view are stored
                        // on it before the dialog opens.
                        MyBaseCommentListActivity myActivity = ((MyBaseCommentListActivity) activity);
                        myActivity.spoilerText=  spoilerObject.message;
                        myActivity.sopilerTextView = (TextView)v;

                        // The dialog text comes from the showSpoiler array and the dialog receives
                        // cteateListener with the BTL.SPOILER code.
                        AuxClass.showAlertConfirm(R.array.showSpoiler, activity,  cteateListener, BTL.SPOILER);
                    }
                    subtitle.setFocusable(true);
                    subtitle.setFocusableInTouchMode(true);
                }
            });


        fillImage(viewWrapper, activity, imageFetcher);
    }

    @Override
    protected void fillImage(ViewWrapper viewWrapper, Activity activity, ImageFetcher imageFetcher) {
        ImageView imageView = viewWrapper.getIcon(activity, getIconWidth(activity), getIconHeight(activity));

        // Clearing first keeps a reused ImageView from showing the previous row's picture while
        // the new one loads.
        imageView.setImageDrawable(null);

        // Null and empty paths both fall back to the avatar_missing drawable.
        if (imagePath!=null  && !imagePath.equals("")){
            imageFetcher.setLoadingImage(getLoadingImage());
            // The avatar size is written into the layout params before the fetcher is asked to
            // load.
            imageView.getLayoutParams().width = getIconWidth(activity);
            imageView.getLayoutParams().height = getIconHeight(activity);
            imageFetcher.loadImage(imagePath, imageView);
        }else {
            imageView.setImageResource(getLoadingImage());
        }

        // The icon is attached to the wrapper layout after either branch has filled it.
        viewWrapper.getWrapperLayout().addView(imageView);
    }

    @Override
    public int getIconWidth  (Activity activity){ return ImageSizes.getAvatarImageWidth (activity); }

    @Override
    public int getIconHeight (Activity activity){ return ImageSizes.getAvatarImageHeight (activity); }

    @Override
    public int getLoadingImage() { return R.drawable.avatar_missing; }

}
