/*
 * Shows a paged list of blog entries whose section key comes from type, which defaults to the
 * staff list. setType must be called before onCreate, which passes type to setSection. After the
 * activity is created, an EndlessScrollListener is attached to the list. setupList starts a
 * background load only when no items are held and the device is online. A clicked row opens the
 * intent its Item builds.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peldatra.R;

import items.Item;

import library.AuxClass;
import library.InternetConnection;

public class BlogListFragment extends MyBaseListFragment {

  private static final String   TAG = "BlogListFragment";

  /**
   * Read once in onCreate, so later changes do not alter the section.
   */
  private String                type = "blogListStaff";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Falls back to "eu" when no language preference is stored.
    whichlang = AuxClass.getStringPreference("whichlang", "eu", getActivity());
    setSection(type);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_list_view, container, false);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    EndlessScrollListener onScrollListener = new EndlessScrollListener();
    listView.setOnScrollListener(onScrollListener);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Converts the clicked row through the adapter's offset before the item lookup; without an
    // adapter the raw position is used.
    position = adapter != null ? adapter.getPositionWithOffset(position) : position;
    Item o = (Item)l.getItemAtPosition(position);

    Intent intent = o.generateIntent(getActivity());
    if(intent != null) {
      startActivity(intent);
    }
  }

  @Override
  protected void setupList() {
    // Resets paging and zeroes the total, so every setup counts pages from the start.
    loadInfo.resetPage();
    loadInfo.setTotalItems(0);

    listView.setDividerHeight(0); 

    // A list that already holds items is kept as is, so returning to the fragment does not reload
    // it.
    if(list == null || list.size() == 0) {
      InternetConnection internetConnection = InternetConnection.getInstance();
      internet = internetConnection.checkIC(getActivity());

      if(internet) {
        loadListItems = new LoadListItems().execute((Void)null);
      }
    }
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  @Override
  protected int getRowResourceLayout() {
    return R.layout.row_comments;
  }
}
