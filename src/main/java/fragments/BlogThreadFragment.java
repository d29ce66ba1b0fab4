/*
 * Shows one user's blog thread inside a BlogThreadActivity. The header's avatar and username, and
 * the username used to load entries, all come from that activity. Entries load in the background
 * only when no items are held and the device is online. A clicked row opens the intent its Item
 * builds.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.BlogThreadActivity;
import com.peldatra.R;

import items.Item;

import library.AuxClass;
import library.InternetConnection;

public class BlogThreadFragment extends MyListFragment {
  /**
   * Set in onCreate, which runs before onActivityCreated and setupList, both of which use it.
   */
  private BlogThreadActivity    activity = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The cast throws ClassCastException if the host is any other activity.
    activity = (BlogThreadActivity)getActivity();
    whichlang = AuxClass.getStringPreference("whichlang", "eu", activity);
    setSection("BlogThreadActivity");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_threads, container, false);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ImageView titleImage = (ImageView) rootView.findViewById(R.id.titleImage);
    // mImageFetcher loads the avatar into the header image; the username goes into the title text.
    mImageFetcher.loadImage(activity.getAvatar(), titleImage);
    ((TextView)rootView.findViewById(R.id.titleText)).setText(activity.getUsername());
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Converts the clicked row through the adapter's offset when an adapter exists.
    position = adapter != null ? adapter.getPositionWithOffset(position) : position;
    Item o = (Item)l.getItemAtPosition(position);

    Intent intent = o.generateIntent(getActivity());
    if(intent != null) {
      startActivity(intent);
    }
  }

  @Override
  protected void setupList() {
    // The username must be in loadInfo before the load starts, so the query targets this user.
    loadInfo.setUsername(activity.getUsername());

    // Loads only when no items are held and a connection is present; otherwise it does nothing.
    if(list == null || list.size() == 0) {
      InternetConnection internetConnection = InternetConnection.getInstance();
      internet = internetConnection.checkIC(getActivity());

      if(internet) {
        loadListItems = new LoadListItems().execute((Void)null);
      }
    }
  }

  @Override
  protected int getRowResourceLayout() {
    // Each row uses the blog-thread layout.
    return R.layout.row_blog_thread;
  }
}
