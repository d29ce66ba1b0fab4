/*
 * Robolectric tests of reporting a video for abuse. reportDialog goes from the launched main
 * screen through the GRTV and USERTV tabs to the user video's menu and opens the report dialog.
 * report fills the e-mail, presses the positive button and waits for the next alert. Each test
 * then checks that alert's title and message, whether the dialog stayed open, and the reports the
 * site recorded.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import adapters.SectionsPagerAdapter;

public class AbuseTest extends SiteTest {

    /**
     * Gets the site's recorded reports by calling the static no-argument reports method of the
     * class named SiteServer through reflection. The tests compare its string form, which is "[]"
     * when nothing was sent.
     */
    static String reports() throws Exception {
        return (String) Class.forName("SiteServer").getMethod("reports").invoke(null);
    }

    /**
     * True when the toolbar menu currently shows the notify-abuse item.
     */
    static boolean offered(VideoViewActivity video) {
        return ((Toolbar) video.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_notify_abuse).isVisible();
    }

    /** Opens the report dialog from the menu of the user video 701 (the GRTV video 601 offers none). */
    static AlertDialog reportDialog() throws Exception {
        MainActivity main = launch();
        assertFalse(offered(openItem(main, tabList(main, SectionsPagerAdapter.GRTV), 601, VideoViewActivity.class)));
        VideoViewActivity video = openItem(main, tabList(main, SectionsPagerAdapter.USERTV), 701, VideoViewActivity.class);
        assertTrue(offered(video));
        shadowOf(video).clickMenuItem(R.id.action_notify_abuse);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(video.getString(R.string.notify_abuse), alertTitle(dialog));
        return dialog;
    }

    /**
     * Returns the replacing alert as "title|message". It waits until the latest dialog is a
     * different object from the one passed in, not for a fixed time, so the request can finish
     * first. An untitled alert gives a string starting with "|", as in the success case.
     */
    static String report(AlertDialog dialog, String mail) throws Exception {
        ((EditText) dialog.findViewById(R.id.abuseMail)).setText(mail);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return alertTitle(shown) + "|" + shadowOf(shown).getMessage();
    }

    @Test
    public void reportOnAUserVideoIsRecordedAndItsMessageShown() throws Exception {
        AlertDialog dialog = reportDialog();
        // The third abuse type is the choice the site records as type=3 in the report checked
        // below.
        dialog.findViewById(R.id.abuseType3).performClick();
        assertEquals("|Thank you. Our moderators will look at this video.", report(dialog, "reader@example.com"));
        assertEquals("[{videoId=701, type=3, email=reader@example.com, userId=0}]", reports());
        // The report dialog closes only once a report has gone through; after a refusal it stays
        // open, as the next test checks.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void badEmailIsRefusedAndNothingSent() throws Exception {
        AlertDialog dialog = reportDialog();
        assertEquals("E-mail missing|Please enter your e-mail address.", report(dialog, ""));
        assertEquals("Invalid e-mail|Please enter a valid e-mail address.", report(dialog, "reader@example"));
        assertTrue(dialog.isShowing());
        // Neither the empty nor the domain-less address led to a request, so the site holds no
        // report.
        assertEquals("[]", reports());
    }
}
