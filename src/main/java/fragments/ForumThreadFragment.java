/*
 * Shows one forum thread inside a ForumThreadActivity. The header text and introduction come from
 * that activity's intent extras, and the title image is hidden. setupList copies the thread id and
 * total item count from the activity into loadInfo, then loads in the background only when no
 * items are held and the device is online. A clicked row opens the intent its Item builds, once
 * both the item and the activity are known to be non-null.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.ForumThreadActivity;
import com.peldatra.R;

import items.Item;

import library.InternetConnection;

public class ForumThreadFragment extends MyListFragment {
  /**
   * Set by a cast in onCreate; any host that is not a ForumThreadActivity throws
   * ClassCastException there.
   */
  private ForumThreadActivity     activity = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activity = (ForumThreadActivity) getActivity();
    setSection("ForumThreadActivity");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_threads, container, false);

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // A missing extra gives null, which TextView.setText shows as empty text.
    String header = activity.getIntent().getStringExtra("header");
    String introduction = activity.getIntent().getStringExtra("introduction");

    // Shares the blog-thread layout, but this view has no image, so the image is hidden.
    rootView.findViewById(R.id.titleImage).setVisibility(View.GONE);
    TextView titleText = (TextView) rootView.findViewById(R.id.titleText);
    titleText.setText(header);

    TextView introductionText = (TextView) rootView.findViewById(R.id.introductionText);
    introductionText.setText(introduction);
    // The introduction view is visible only in this fragment.
    introductionText.setVisibility(View.VISIBLE);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    position = adapter != null ? adapter.getPositionWithOffset(position) : position;
    Item o = (Item)l.getItemAtPosition(position);
    Intent intent = null;

    // Guards against a null item or host, so no intent is built and nothing starts.
    if(o != null && activity != null) {
      intent = o.generateIntent(activity);
    }

    if(intent != null) {
      startActivity(intent);
    }
  }

  @Override
  protected void setupList() {
    loadInfo.setId(activity.getId());
    // Unlike the blog list, the total comes from the activity instead of being zeroed.
    loadInfo.setTotalItems(activity.getTotalItems());

    if(list == null || list.size() == 0) {      
      InternetConnection internetConnection = InternetConnection.getInstance();
      // Uses the stored activity as the context for the connectivity check.
      internet = internetConnection.checkIC(activity);

      if(internet) {
        loadListItems = new LoadListItems().execute((Void)null);
      }
    }
  }

  @Override
  protected int getRowResourceLayout() {
    return R.layout.row_forum_list_thread;
  }
}
