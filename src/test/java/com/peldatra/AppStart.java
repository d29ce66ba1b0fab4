/*
 * Launches MainActivity and loads its first tab. It then prints the toolbar title, the tab labels
 * joined by " | ", and the visible texts of each row laid out in the list. The texts are gathered
 * by walking each row's view tree. Nothing is asserted: a failure shows only as an exception
 * thrown while loading or reading the screen.
 */
package com.peldatra;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start (README): the stand-in site up, MainActivity launched through the manifest's
 * launcher intent, its first tab loaded, and what the screen shows printed.
 * Run with: mvn -B -ntp -q test -Dtest=AppStart
 */
public class AppStart extends SiteTest {

    @Test
    public void start() throws Exception {
        final MainActivity activity = launch();
        final ListView list = tabList(activity, 0);
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ViewGroup strip = tabStrip(activity);
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < strip.getChildCount(); i++) {
            tabs.append(i == 0 ? " " : " | ").append(((TextView) strip.getChildAt(i)).getText());
        }
        System.out.println(tabs);
        // getChildCount counts only the rows laid out on screen, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
    }

    /**
     * Recursive. A TextView, including a subclass such as a button, gives its trimmed text when
     * visible and "" when not. A group joins its children's non-empty texts with " / ". Any other
     * view gives "". For example, a row with a title, a hidden date and an image yields just the
     * title.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString().trim() : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    all.append(all.length() > 0 ? " / " : "").append(text);
                }
            }
        }
        return all.toString();
    }
}
