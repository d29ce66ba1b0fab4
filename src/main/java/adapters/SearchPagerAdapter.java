/*
 * Turns a list of SearchItem into pager pages. Each page is a new SearchFragment whose arguments
 * carry the item's title as section_title and its type as search_type, and getPageTitle reads the
 * same title. allowRefresh stays off until the caller switches it; it decides whether
 * getItemPosition makes the pager rebuild every page or keep pages by title.
 */
package adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.peldatra.MyBaseActivity;

import fragments.MyBaseListFragment;
import fragments.SearchFragment;

import items.SearchItem;

import java.util.ArrayList;

public class SearchPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<SearchItem> items;
    private boolean allowRefresh = false;
    public SearchPagerAdapter(FragmentManager fm, MyBaseActivity ac, ArrayList<SearchItem> items) {
        super(fm);
        this.items = items;
        this.allowRefresh = false;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        // This title is what getItemPosition later compares with the fragment's section.
        args.putString("section_title", getPageTitle(position).toString());

        args.putString("search_type", items.get(position).type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With allowRefresh on, every page reports POSITION_NONE, so the pager rebuilds all of them.
     * Otherwise a page is matched by title against the fragment's section; the last match wins and
     * no match gives POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object item) {
        if (allowRefresh) {
            return POSITION_NONE;
        }else {
            int c = 0, position = -1;
            // Every page object must be a SearchFragment, or this cast throws ClassCastException.
            MyBaseListFragment f = (SearchFragment) item;
            while (c < getCount()) {
                CharSequence s = getPageTitle(c);
                if ((s.equals(f.getSection()))) {
                    position = c;
                }
                c++;
            }
            if (position >= 0) {
                return position;
            } else {
                return POSITION_NONE;
            }
        }

    }

    @Override
    public int getCount() {
        // The list is held by reference, not copied, so changes to it show after the next
        // notifyDataSetChanged.
        return items.size();
    }
    public void allowRefresh(boolean allowed) {
        this.allowRefresh = allowed;
    }
}
