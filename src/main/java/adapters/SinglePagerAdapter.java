/*
 * Gives a one-page pager the fragment for its host screen. getItem checks the activity's class and
 * returns the forum thread, blog thread, user videos or upload video fragment.
 * FragmentPagerAdapter keeps the created fragment attached and finds it again by tag, so getItem
 * is normally called once per pager.
 */
package adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.peldatra.BlogThreadActivity;
import com.peldatra.ForumThreadActivity;
import com.peldatra.UploadVideoActivity;
import com.peldatra.UserVideosActivity;

import fragments.BlogThreadFragment;
import fragments.ForumThreadFragment;
import fragments.UploadVideoFragment;
import fragments.UserVideosFragment;

/**
 * Single-page adapter that picks the fragment matching the hosting activity.
 */
public class SinglePagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "SinglePagerAdapter";
    private Activity activity = null;

    public SinglePagerAdapter(FragmentManager fm, Activity activity) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // isInstance also matches subclasses, and the first matching check wins.
        if(ForumThreadActivity.class.isInstance(activity)) {
            return new ForumThreadFragment();
        }else if(BlogThreadActivity.class.isInstance(activity)) {
            return new BlogThreadFragment();
        }else if(UserVideosActivity.class.isInstance(activity)) {
            return new UserVideosFragment();
        }else if(UploadVideoActivity.class.isInstance(activity)) {
            return new UploadVideoFragment();
        }
        // Any other host activity gets null.
        return null;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
