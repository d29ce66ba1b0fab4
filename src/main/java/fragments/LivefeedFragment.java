/*
 * Shows a live comment feed list with a text box, a 140-character countdown and a send button.
 * Sending checks connectivity and login state. If the user is not logged in,
 * UserFunctions.tryLogin runs first, and the BTL listener created in onActivityCreated reports
 * back to onBTLCompleted, which posts the comment once login succeeds. After a successful post the
 * keyboard is hidden and doRefresh cancels any running list load and rebuilds the list from its
 * first page. The comment box, button and counter are looked up in getViews and used by the
 * listeners wired in onActivityCreated.
 */
package fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.R;

import java.util.ArrayList;

import library.AuxClass;
import library.BTL;
import library.InternetConnection;
import library.LoginObject;
import library.UserFunctions;

public class LivefeedFragment extends MyBaseListFragment implements BTL.ConnectionReturn, View.OnClickListener{

    public static final String SEARCH_SECTION = "search_type";
    public static final String ARG_SECTION_TITLE = "section_title";
    public EditText commentText;
    public Button sendCommentButton;
    private TextView characterCounter;
    /**
     * Characters still allowed, recomputed as 140 minus the text length on every edit.
     */
    private int count;
    /**
     * Tracks whether the counter is currently red, so white is set again only once, when the count
     * climbs back above 20.
     */
    private boolean red = false;

    String comment = "";
    BTL listenConnection;
    BTL.ConnectionReturn connectionReturn;
    private LoginObject loginObject = new LoginObject();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Devices older than API 13 get the separate fragment_livefeed_v11 layout, and newer ones
        // use fragment_livefeed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            rootView = inflater.inflate(R.layout.fragment_livefeed_v11,
                    container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_livefeed, container,
                    false);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        count = 140;
        sendCommentButton.setOnClickListener(this);

        commentText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Example: after 125 typed characters count is 15, which is at most 20, so the
                // counter turns red; deleting back to 119 characters gives 21 and restores white.
                count = 140 - commentText.length();
                if (count == 140) {
                    characterCounter.setVisibility(View.GONE);
                }
                // The first typed character (count 139) shows the counter and runs a login-state
                // check, so the check repeats each time the box goes from empty to one character.
                if (count == 139) {
                    loginObject.checkLogedCountry(whichlang, true,
                            getActivity());
                    characterCounter.setVisibility(View.VISIBLE);
                }
                if (count <= 20) {
                    characterCounter.setTextColor(0xFFFF0000);
                    red = true;
                } else if (red == true) {
                    characterCounter.setTextColor(0xFFFFFFFF);
                    red = false;
                }

                characterCounter.setText(String.valueOf(count));
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

        });

        // Receives the results of the asynchronous login and comment-post calls in onBTLCompleted.
        listenConnection = new BTL();
        listenConnection.setListener(this);

    }

    @Override
    protected void getViews() {
        super.getViews();
        commentText = (EditText) rootView.findViewById(R.id.commentText);
        sendCommentButton = (Button) rootView.findViewById(R.id.sendCommentButton);
        characterCounter = (TextView) rootView.findViewById(R.id.characterCounter);
    }

    @Override
    protected int getRowResourceLayout() {
        return R.layout.row_comments;
    }

    @Override
    protected void setupList() {

        // The divider height is set before the base setup runs, so rows are shown without
        // dividers.
        listView.setDividerHeight(0);
        super.setupList();

    }

    public void btnSendCommentClick(View v){
        comment = commentText.getText().toString();

        // Empty text is ignored, and nothing happens without a connection; the internet flag
        // stored here is also read later by doRefresh.
        if (comment.length() > 0) {

            internet = InternetConnection.getInstance().checkIC(
                    getActivity());
            if (internet) {

                // When not logged in, the comment is not posted here: tryLogin reports through
                // listenConnection, and onBTLCompleted posts it once BTL.LOGIN completes.
                if (loginObject.checkIsOnLine(whichlang, true,
                        getActivity()) == LoginObject.IS_LOGGED) {
                    insertComment();
                } else {
                    new UserFunctions(whichlang, getActivity()).tryLogin(
                            listenConnection, getActivity().getClass().getSimpleName());
                }
            }
        }
    }

    public void insertComment() {
        UserFunctions userFunct = new UserFunctions(whichlang,
                getActivity());
        // The host name is built by inserting the language code whichlang; the comment captured at
        // click time is posted along with the auth key from loadInfo.
        String postUrl = "https://www.gamesite." + whichlang + ".example/smartphone/livefeed.php";
        userFunct.userComment(comment, postUrl,
                loadInfo.getAuthkey(), listenConnection);
    }

    @Override
    public void onBTLCompleted(int connectionType, boolean completed) {

        // A failed call, or a completion of any other connection type, falls through to the
        // comment error alert.
        if (connectionType == BTL.LOGIN && completed) {
            insertComment();
        } else if (connectionType == BTL.NEWCOMMENT && completed) {

            hideKeyboard();
            doRefresh();

        } else {

            AuxClass.showAlert(R.array.commentError, activity);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case (R.id.sendCommentButton):
                btnSendCommentClick(v);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(
            android.content.res.Configuration newConfig) {
    }

    public void onListItemClick(ListView listView, View view, int position,
                                long id) {

    }

    public void doRefresh() {

        // A list load that is still running is cancelled first, so it does not deliver into the
        // list being rebuilt.
        stopActions();

        if (internet) {
            // Only with a connection is the list reset to its first page, the input cleared and
            // the adapter emptied before setupList loads again.
            loadInfo.resetPage();

            commentText.setText("");
            listView.setSelection(0);
            list = new ArrayList<>();
            adapter.clear();

            setupList();
        }
    }

    private void stopActions() {

        // Any exception thrown while checking or cancelling the task is swallowed, so the refresh
        // continues.
        try {
            if (loadListItems.getStatus() != AsyncTask.Status.FINISHED) {
                loadListItems.cancel(true);

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        } catch (Exception ex) {
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the comment box's window token, so the keyboard is closed for the window that shows
        // that box.
        imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);

    }
}
