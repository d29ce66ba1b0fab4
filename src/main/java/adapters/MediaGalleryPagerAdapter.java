/*
 * Builds the media gallery pages from a GalleryInfo. The page count comes from getTypesNr() and
 * the titles from the media_gallery_tabs string array. Each page is a new MediaGalleryFragment
 * that gets its media type through arguments. Before the pager shows it, the fragment is handed
 * the activity's images and the same GalleryInfo.
 */
package adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.peldatra.MediaGalleryActivity;
import com.peldatra.R;

import fragments.MediaGalleryFragment;

import library.GalleryInfo;

public class MediaGalleryPagerAdapter extends FragmentStatePagerAdapter {

    private String[] sections = null;
    private MediaGalleryActivity activity = null;
    private GalleryInfo galleryInfo;
    public MediaGalleryPagerAdapter(FragmentManager fm, MediaGalleryActivity ac, GalleryInfo galleryInfo) {
        super(fm);
        sections = ac.getResources().getStringArray(R.array.media_gallery_tabs);
        this.galleryInfo = galleryInfo;
        this.activity = ac;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return sections[position];
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new MediaGalleryFragment();
        Bundle args = new Bundle();
        // Page 0 shows images and page 1 shows videos; any later page gets no MEDIA_TYPE argument.
        if(position==0) {
            args.putInt(MediaGalleryFragment.MEDIA_TYPE, GalleryInfo.IMAGES);
        }else if(position==1){
            args.putInt(MediaGalleryFragment.MEDIA_TYPE, GalleryInfo.VIDEOS);
        }
        fragment.setArguments(args);
        setDataToFragment(fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        // With no GalleryInfo the pager has zero pages, so it never asks getItem or getPageTitle
        // for one.
        if(galleryInfo!=null){
            return galleryInfo.getTypesNr();
        }else{
            return 0;
        }
    }

    public void setDataToFragment(Fragment fragment) {
        ((MediaGalleryFragment)fragment).setDataToFragment(activity.getImages(), galleryInfo);
    }
}
