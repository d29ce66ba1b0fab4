/*
 * Hosts two blog lists, editorial and user, and swaps them into the lstResults container of the
 * child fragment manager from a pair of radio buttons. Each resume rebinds the buttons and shows
 * whichever list the user button selects. Each list fragment is created on first use and reused
 * afterwards, so switching back returns the same instance. Both are removed from the child manager
 * when the view is destroyed.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peldatra.R;

public class BlogIndexFragment extends Fragment {
  public static final String      TAG = "BlogIndexFragment";
  public static final String      ARG_SECTION_TITLE = "section_title";
  public static final String      SEARCH_SECTION = "search_type";

  /**
   * Null until the editorial list is first shown, then kept for this fragment's lifetime.
   */
  private BlogListFragment        editorialFragment;
  private BlogListFragment        userFragment;

  private View                    rootView;

  private RadioButton             user;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_blog_index, container, false);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Must run before the isChecked check, because it assigns user.
    getViews();

    // On first display neither button may be checked, so the editorial list is the default.
    if(user.isChecked()) {
      setUserFragment();
    } else {
      setEditorialFragment();
    }
  }

  /**
   * Runs on every resume; setOnClickListener replaces the earlier listener, so clicks never fire
   * twice.
   */
  private void getViews() {
    RadioGroup selectionButtons = (RadioGroup) rootView.findViewById(R.id.selectionButtons);
    selectionButtons.setVisibility(View.VISIBLE);

    RadioButton editorial = (RadioButton) rootView.findViewById(R.id.editorial);
    user = (RadioButton) rootView.findViewById(R.id.user);

    editorial.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setEditorialFragment();
      }
    });

    user.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setUserFragment();
      }
    });
  }

  private void setUserFragment() {
    if(userFragment == null) {
      userFragment = new BlogListFragment();
      // The type is set before the fragment is added, because BlogListFragment reads it in
      // onCreate.
      userFragment.setType("blogListUsers");      
    }

    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    // replace drops whatever list currently fills lstResults, so clicking the shown button
    // recommits the same instance.
    transaction.replace(R.id.lstResults, userFragment);
    transaction.commit();
  }

  private void setEditorialFragment() {
    if(editorialFragment == null) {
      editorialFragment = new BlogListFragment();
      editorialFragment.setType("blogListStaff");
    }

    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(R.id.lstResults, editorialFragment);
    transaction.commit();
  }

  @Override
  public void onDestroyView() {
    // A commit after the state is saved throws IllegalStateException; it is printed and swallowed
    // so super.onDestroyView still runs.
    try {
      if(editorialFragment != null || userFragment != null) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if(editorialFragment != null) {
          transaction.remove(editorialFragment);
        }

        if(userFragment != null) {
          transaction.remove(userFragment);
        }

        transaction.commit();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.onDestroyView();
  }
}
