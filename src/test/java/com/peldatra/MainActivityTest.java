package com.peldatra;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import library.tabs.SlidingTabLayout;

public class MainActivityTest extends SiteTest {

    /** Starts the activity that the manifest's launcher intent names. */
    public static MainActivity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.peldatra");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherOpensTheElevenSectionTabs() throws Exception {
        MainActivity activity = launch();
        ViewGroup strip = (ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        String[] sections = activity.getResources().getStringArray(R.array.sections);
        assertEquals(11, strip.getChildCount());
        for (int i = 0; i < sections.length; i++) {
            assertEquals(sections[i].toUpperCase(), ((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertEquals(11, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
