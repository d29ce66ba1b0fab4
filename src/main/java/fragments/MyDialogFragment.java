/*
 * A dialog that shows the host activity's comment list, a comment box, and send and cancel
 * buttons. onAttach takes the adapter, login object and language from the host
 * MyBaseCommentListActivity, and onCreateView binds them to the layout that the activity chooses.
 * Sending and swipe-refresh are passed to the activity. The activity then calls update, refreshUI
 * and hideSwipeRefreshLayout to push results back into the views. Typing text can set
 * activity.needToken when the login country check fails.
 */
package fragments;

import adapters.PeldaTraListAdapter;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.MyBaseCommentListActivity;
import com.peldatra.R;

import library.LoadInfo;
import library.LoginObject;

public class MyDialogFragment extends DialogFragment {
	protected static final String TAG = "MyDialogFragment";
	private boolean showKeyboard; // to know if keyboard should open at start
	int numStyle;
	int numTheme;
	private PeldaTraListAdapter listAdapter;
	private MyBaseCommentListActivity myBaseCommentListActivity;
	private EditText commentText;
	private LoginObject loginObject;
	private String whichlang;
	private MyBaseCommentListActivity activity;
	private LoadInfo loadInfo;
	private TextView buble;
	private ListView listView;
	private SwipeRefreshLayout swipeRefreshLayoutCommentsDialog;
	public View listProgressBar;
	private AsyncTask<Void, Void, Void> loadListItems;
	private View commentListWrapper;

	/**
	 * Stores the style number, theme number and keyboard flag in the arguments bundle so they
	 * survive fragment recreation; onCreate reads them back under the same keys.
	 */
	public static MyDialogFragment newInstance(int num, int theme,
			boolean showKeyboard) {
		MyDialogFragment f = new MyDialogFragment();

		Bundle args = new Bundle();
		args.putInt("numStyle", num);
		args.putInt("numTheme", theme);
		args.putBoolean("keyboard", showKeyboard);
		f.setArguments(args);
		return f;
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		numStyle = getArguments().getInt("numStyle");
		numTheme = getArguments().getInt("numTheme");
		showKeyboard = getArguments().getBoolean("keyboard");

		// Pick a style based on the num.
		int style = DialogFragment.STYLE_NORMAL, theme = 0;
		// Values 1 to 3 select NO_TITLE, NO_FRAME and NO_INPUT, and any other value keeps
		// STYLE_NORMAL; for example newInstance(1, 2, false) gives a no-title dialog with the Holo
		// light dialog theme.
		switch (numStyle) {
		case 1:
			style = DialogFragment.STYLE_NO_TITLE;
			break;
		case 2:
			style = DialogFragment.STYLE_NO_FRAME;
			break;
		case 3:
			style = DialogFragment.STYLE_NO_INPUT;
			break;
		}
		switch (numTheme) {
		case 1:
			theme = android.R.style.Theme_Holo;
			break;
		case 2:
			theme = android.R.style.Theme_Holo_Light_Dialog;
			break;
		case 3:
			theme = android.R.style.Theme_Holo_Light_Panel;
			break;
		case 4:
			theme = android.R.style.Theme_Translucent_NoTitleBar;
			break;
		default:
			// Without a known theme the style falls back to normal too
			style = DialogFragment.STYLE_NORMAL;
			break;
		}
		// A theme of 0 lets setStyle pick the default theme for the chosen style.
		setStyle(style, theme);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws if the host is not a MyBaseCommentListActivity; the fields copied here
		// are used by onCreateView, which runs after onAttach.
		this.activity = (MyBaseCommentListActivity) activity;
		listAdapter = (this.activity.getAdapter());
		loginObject = (this.activity.getLoginObject());
		whichlang = (this.activity.getLanguage());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// commentText and the send button are used without null checks, so every layout the
		// activity returns must contain them; the list, wrapper, bubble and cancel button are
		// checked and may be absent.
		View v = inflater.inflate(activity.gerDialogResourceLayout(),
				container, false);
		listView = (ListView) v
				.findViewById(R.id.commentsListDialog);
		if (listView != null && listAdapter != null) {
			// Ad row positions are passed to the adapter before it is attached, so the first
			// layout already places them.
			this.listAdapter.setRowAdNr(activity.smallAdRow);
			this.listAdapter.setBigRowAdNr(activity.bigAdRow);
			listView.setAdapter(this.listAdapter);
		}

		commentListWrapper = v.findViewById(R.id.commentListWrapper);
		listProgressBar = v.findViewById(R.id.listProgressBar);
        commentText = (EditText) v.findViewById(R.id.commentText);
		commentText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Only non-empty text triggers the check, so clearing the box never sets the flag;
				// nothing here sets needToken back to false.
				if (s.length() > 0) {
					if (!MyDialogFragment.this.loginObject.checkLogedCountry(
                            MyDialogFragment.this.whichlang, true,
                            MyDialogFragment.this.activity)) {
						MyDialogFragment.this.activity.needToken = true;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// When comments are not shown in the fragment, the swipe layout is never looked up and
		// stays null, which hideSwipeRefreshLayout tolerates.
		if (activity.showCommentsInFragment()) {
			swipeRefreshLayoutCommentsDialog = (SwipeRefreshLayout) v
					.findViewById(R.id.swipeCommentDialog);
			swipeRefreshLayoutCommentsDialog
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

						@Override
						public void onRefresh() {
							activity.setRefreshing(true);
							activity.loadComments();
						}
					});
		}

		Button b1 = (Button) v.findViewById(R.id.sendCommentButton);
		b1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The raw text is sent as typed; the box is cleared later, when the activity calls
                // update with sending set to true.
                activity.sendComment(commentText.getText()
						.toString());

			}

		});

		final Button commentCancelButton = (Button) v
				.findViewById(R.id.cancelCommentButton);
		if (commentCancelButton != null) {
			commentCancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					getDialog().dismiss();
				}

			});
		}

		buble = (TextView) v.findViewById(R.id.buble_no_comments);
		// Makes the soft keyboard visible and focuses the comment box as soon as the dialog opens.
		if (showKeyboard) {
			getDialog().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			commentText.requestFocus();
		}

		// With no comments yet, show the empty bubble instead of the list
		if (listAdapter != null && listAdapter.getCount() == 0) {
			if (buble != null)
				buble.setVisibility(View.VISIBLE);
			if (commentListWrapper != null)
				commentListWrapper.setVisibility(View.GONE);

		}
		return v;
	}

	/**
	 * Re-reads the adapter because the activity may have replaced it. When sending, it clears and
	 * unfocuses the box, moves the list to its end, and closes the dialog if the empty bubble is
	 * still showing. Otherwise it restores the scroll: the child at firstRealRow keeps its pixel
	 * offset, so a top of -40 places row nextId 40 px above the list top.
	 */
	public void update(boolean sending, int nextId) {
		this.listAdapter = activity.getAdapter();
		if (listProgressBar != null)
			listProgressBar.setVisibility(View.GONE);
		if (sending && commentText != null) {

			commentText.setText("");
			commentText.clearFocus();
			hideKeyboard();
			// Targets the position just past the last row so the list moves to its newest entry.
			listView.setSelection(listAdapter.getCount());
			if (buble != null && buble.getVisibility() == View.VISIBLE) {
				getDialog().dismiss();
			}
		} else {
			if (listAdapter != null && listView != null) {
				// getChildAt indexes visible children, not adapter positions; a missing child
				// gives an offset of 0.
				View vinit = listView.getChildAt(listAdapter.firstRealRow);
				int y;
				if (vinit == null)
					y = 0;
				else
					y = vinit.getTop();
				listView.setSelectionFromTop(nextId, y);

				if (listAdapter.getCount() > 0) {
					if (buble != null)
						buble.setVisibility(View.GONE);
					if (commentListWrapper != null)
						commentListWrapper.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the comment box's window token, so the view must already have been created.
		imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * Empties the adapter and the list's child views, stops the activity's refresh indicator, then
	 * notifies the adapter so the list redraws empty.
	 */
	public void refreshUI() {
		listAdapter.clear();
		listView.removeAllViewsInLayout();
		activity.setRefreshing(false);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * The field is null when swiping was not wired in onCreateView.
	 */
	public void hideSwipeRefreshLayout() {
		if (swipeRefreshLayoutCommentsDialog != null)
			swipeRefreshLayoutCommentsDialog.setRefreshing(false);
	}

}
