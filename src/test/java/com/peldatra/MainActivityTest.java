/*
 * Launches the main screen and checks that the tab strip has eleven tabs, each titled with the
 * upper-cased entry at the same index of the sections string array, and that the pager has eleven
 * pages.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends SiteTest {

    @Test
    public void launcherOpensTheElevenSectionTabs() throws Exception {
        MainActivity activity = launch();
        ViewGroup strip = tabStrip(activity);
        String[] sections = activity.getResources().getStringArray(R.array.sections);
        assertEquals(11, strip.getChildCount());
        for (int i = 0; i < sections.length; i++) {
            assertEquals(sections[i].toUpperCase(), ((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertEquals(11, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
