/*
 * Supplies the main section tabs, with titles and keys from the activity's tab arrays. Each page's
 * position plus offset is matched to the section constants to pick a placards, livefeed, blog
 * index or plain list fragment. Live fragments sit in a SparseArray keyed by position plus offset,
 * filled in getItem and instantiateItem and cleared in destroyItem, so getFragment can reach a
 * page's fragment. allowRefresh decides whether getItemPosition forces every page to be rebuilt.
 */
package adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.peldatra.MyBaseActivity;

import fragments.BlogIndexFragment;
import fragments.LivefeedFragment;
import fragments.MyBaseListFragment;
import fragments.MyListFragment;
import fragments.PlacardsFragment;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    private String[] sections = null, sections_key = null;
    private MyBaseActivity activity = null;
    /**
     * Added to every page position before it is compared with the section constants or used as a
     * map key. With offset 1, page 0 is NEWS and gets a MyListFragment.
     */
    private int offset = 0;
    private boolean allowRefresh = false;
    public static final int HIGHLIGHTS = 0, NEWS = 1, PREVIEWS = 2, REVIEWS = 3, ARTICLES = 4, ESPORTS = 5, GRTV = 6, USERTV = 7, FORUM = 8, BLOGS = 9, LIVEFEED = 10 ;
    private SparseArray<Fragment> mPageReferenceMap2 = new SparseArray<Fragment>();

    public SectionsPagerAdapter(FragmentManager fm, MyBaseActivity ac) {
        super(fm);
        sections = ac.getTabsArray();
        sections_key = ac.getTabsKeyArray();
        this.allowRefresh = false;
        this.activity = ac;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        if(position+offset == HIGHLIGHTS){
            fragment = new PlacardsFragment();
        }else if(position+offset == LIVEFEED) {
            fragment = new LivefeedFragment();
        }
        else if(position+offset == BLOGS) {
            fragment = new BlogIndexFragment();
        }else{
            fragment = new MyListFragment();
        }
        mPageReferenceMap2.put(position + offset, fragment);
        Bundle args = new Bundle();
        // Both arguments are uppercased: the title with the activity's locale, the key with the
        // default locale.
        args.putString("section_title", getPageTitle(position).toString());
        args.putString("section_key", getPageKey(position).toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemPosition(Object item) {
        if (allowRefresh) {
            return POSITION_NONE;
        }else {
            // Pages are matched by their uppercased title, which getItem also stored as
            // section_title; the last match wins.
            int c = 0, position = 0;
            MyBaseListFragment f = (MyBaseListFragment) item;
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
        return sections.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return sections[position].toUpperCase(activity.getLocale());
    }

    public void allowRefresh(boolean allowed) {
        this.allowRefresh = allowed;
    }

    public void setPositionOffset(int offset) {
        this.offset = offset;
    }

    public CharSequence getPageKey(int position) {
        return sections_key[position].toUpperCase();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap2.remove(position + offset);
    }

    /**
     * Takes a page position, not a section constant; the offset is added here as in every other
     * map call.
     */
    public Fragment getFragment(int key) {
        return mPageReferenceMap2.get(key + offset);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a state restore, super can return a saved fragment without calling getItem, so
        // recording it here keeps the map complete.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mPageReferenceMap2.put(position + offset, fragment);

        return fragment;
    }
}
