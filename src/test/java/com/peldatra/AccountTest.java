/*
 * Robolectric tests of login, registration and logout, each started from the screen and menu item
 * the app offers. Helpers tap a menu item and build the started screen from its intent, fill forms
 * with type, and press a button. The progress bar's visibility tells whether a request went out or
 * a local check refused it at once. Alerts are read by title, and the site's own session check is
 * asked directly to confirm a stored session id.
 */
package com.peldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import items.Item;

import java.util.ArrayList;
import java.util.HashMap;

import library.AuxClass;
import library.LoadInfo;
import library.LoginObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login, register and logout, each from where the app starts it, against the stand-in site. */
public class AccountTest extends SiteTest {

    /** Taps a menu item of the screen and builds the screen it starts, checking its goToActivity extra. */
    static <T extends Activity> T openFromMenu(Activity from, int item, Class<T> screen, String goTo) {
        // The menu tap only records a start intent; build then turns that intent into the screen.
        shadowOf(from).clickMenuItem(item);
        return build(from, screen, goTo);
    }

    /**
     * getNextStartedActivity takes the intent off the recorded queue, so each started screen can
     * be built only once. A null goTo skips the extra check.
     */
    static <T extends Activity> T build(Activity from, Class<T> screen, String goTo) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (goTo != null) assertEquals(goTo, i.getStringExtra("goToActivity"));
        return open(screen, i);
    }

    /**
     * The order type() fills the register form in, matching the five values of each register case
     * below.
     */
    static final int[] FORM = {R.id.Email, R.id.Username, R.id.birthDate, R.id.Password, R.id.confirmPassword};

    /** Presses the screen's button; returns the title of the alert it shows at once (null: none), and whether a request went out. */
    static String press(Activity a, int button, boolean sent) {
        // A visible progress bar right after the click is the sign that a request went out. When
        // one went out, no alert is read, because the site's answer comes later through answer().
        a.findViewById(button).performClick();
        assertEquals(sent, a.findViewById(R.id.listProgressBar).getVisibility() == View.VISIBLE);
        return sent ? null : alert();
    }

    /** The title of the alert on screen, which is then closed. */
    static String alert() {
        // Returns null when there is no dialog yet or the last one is already closed. Dismissing
        // it means the same alert is never counted twice.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) return null;
        d.dismiss();
        return alertTitle(d);
    }

    /** The alert the site's answer brings, once the request is done. */
    static String answer(final Activity a) throws Exception {
        // The progress bar hiding again marks the end of the request, so the alert read next is
        // the site's answer.
        waitFor(() -> a.findViewById(R.id.listProgressBar).getVisibility() != View.VISIBLE);
        return alert();
    }

    static String title(Activity a, int array) {
        // The alert titles live as the first entry of a string-array resource, so expected titles
        // are read the same way.
        return a.getResources().getStringArray(array)[0];
    }

    static boolean shown(Activity a, int item) {
        // Rebuilding the options menu first makes the visibility reflect the current login state
        // rather than the state at the last menu build.
        a.invalidateOptionsMenu();
        return toolbarMenu(a).findItem(item).isVisible();
    }

    /** The site's log check for a session id, asked directly. */
    static boolean siteKnows(String sid) {
        // Sends the session id alone to the login address. The site answers with a loginResult of
        // "0" only for a session it still knows.
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("sid", sid);
        return LoadInfo.loadFeed(LOGIN_ADDRESS, p, null, null).contains("\"loginResult\":\"0\"");
    }

    @Test
    public void loginFromTheMenuStoresTheSessionAndTheMenuOffersLogout() throws Exception {
        MainActivity main = launch();
        assertTrue(shown(main, R.id.action_login));
        assertFalse(shown(main, R.id.action_logout));
        String sid = logInFromMenu(main);
        // With no session the app stores the text "null", so the check compares with that string
        // and not with a null reference.
        assertNotEquals("null", sid);
        assertTrue(siteKnows(sid));
        assertTrue(shown(main, R.id.action_logout));
        assertFalse(shown(main, R.id.action_login));
    }

    @Test
    public void loginRefusesBadFieldsBeforeSendingAndShowsTheSitesRefusals() throws Exception {
        MainActivity main = launch();
        LoginActivity login = openFromMenu(main, R.id.action_login, LoginActivity.class, "MainActivity");
        // One bad field per case: empty username, doubled underscore, empty password, semicolon in
        // the password. alerts[k] is the title expected for cases[k].
        String[][] cases = {{"", "secret123"}, {"te__ster", "secret123"}, {"tester", ""}, {"tester", "secret;123"}};
        int[] alerts = {R.array.usernameEmpty, R.array.usernameIllegal, R.array.passwordEmpty, R.array.passwordIllegal};
        for (int k = 0; k < cases.length; k++) {
            type(login, LOGIN_FIELDS, cases[k]);
            assertEquals(title(login, alerts[k]), press(login, R.id.btnLoginClick, false));
        }
        // These pass the local checks and reach the site, which tells an unknown username apart
        // from a wrong password.
        type(login, LOGIN_FIELDS, "nobody", "secret123");
        press(login, R.id.btnLoginClick, true);
        assertEquals(title(login, R.array.wrongUsername), answer(login));
        type(login, LOGIN_FIELDS, "tester", "secret124");
        press(login, R.id.btnLoginClick, true);
        assertEquals(title(login, R.array.wrongPassword), answer(login));
        // After the refusals the login screen stays open and no session is stored.
        assertFalse(login.isFinishing());
        assertEquals("null", LoginObject.recoverSid("eu", login));
    }

    @Test
    public void myVideosAsksForLoginThenOpensTheUsersVideos() throws Exception {
        ListView list = videoRows(loginAndOpenVideos());
        StringBuilder titles = new StringBuilder();
        // Joins every row's header with a trailing '|', in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.append(((Item) list.getAdapter().getItem(i)).header).append('|');
        assertEquals("Frostbound raid with friends|Blocksmith castle timelapse|", titles.toString());
    }

    @Test
    public void registerFormChecksItsFieldsBoxesDateAndTerms() throws Exception {
        // The birth date check compares with today, and Robolectric's clock would otherwise place
        // every birth date in the future.
        today();
        MainActivity main = launch();
        LoginActivity login = openFromMenu(main, R.id.action_login, LoginActivity.class, "MainActivity");
        RegisterActivity reg = clickRegister(login, "MainActivity");

        View button = reg.findViewById(R.id.btnRegisterClick);
        CheckBox terms = (CheckBox) reg.findViewById(R.id.checkBoxTerms), age = (CheckBox) reg.findViewById(R.id.checkBox16years);
        // The button is enabled only while both boxes are checked: terms alone leaves it off, and
        // unchecking terms turns it off again.
        assertFalse(button.isEnabled());
        terms.performClick();
        assertFalse(button.isEnabled());
        age.performClick();
        assertTrue(button.isEnabled());
        terms.performClick();
        assertFalse(button.isEnabled());
        terms.performClick();
        assertTrue(button.isEnabled());

        // The terms link leaves the app through a view intent carrying the terms page address.
        reg.findViewById(R.id.showTerms).performClick();
        Intent terms1 = shadowOf(reg).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms1.getAction());
        assertEquals("https://www.peldatra.eu/termsofuse/", terms1.getDataString());

        EditText date = (EditText) reg.findViewById(R.id.birthDate);
        // The field keeps the digits and places the dashes itself, so typing "1990/-04-12" ends as
        // "1990-04-12".
        typeKeys(date, "1990/-04-12");
        assertEquals("1990-04-12", date.getText().toString());
        date.setText("");
        typeKeys(date, "1990");
        // After the dash that follows "1990" is deleted, typing "0412" still yields "1990-04-12",
        // so the field puts the dash back.
        date.getText().delete(4, 5); // backspace over the added dash, then go on typing
        typeKeys(date, "0412");
        assertEquals("1990-04-12", date.getText().toString());

        // Each case breaks exactly one field, for example a month of 13, a year of 2990 that lies
        // past today, or an incomplete "1990-04". alerts[k] and focus[k] give that case's expected
        // alert and the field that should take focus.
        String[][] cases = {
            {"", "newplayer", "1990-04-12", "secret456", "secret456"},
            {"new@player", "newplayer", "1990-04-12", "secret456", "secret456"},
            {"new@player.example", "", "1990-04-12", "secret456", "secret456"},
            {"new@player.example", "new  player", "1990-04-12", "secret456", "secret456"},
            {"new@player.example", "newplayer", "1990-13-12", "secret456", "secret456"},
            {"new@player.example", "newplayer", "2990-04-12", "secret456", "secret456"},
            {"new@player.example", "newplayer", "1990-04", "secret456", "secret456"},
            {"new@player.example", "newplayer", "1990-04-12", "", ""},
            {"new@player.example", "newplayer", "1990-04-12", "secret#456", "secret#456"},
            {"new@player.example", "newplayer", "1990-04-12", "secret456", "secret465"}};
        int[] alerts = {R.array.emailEmpty, R.array.emailIllegal, R.array.usernameEmpty, R.array.usernameIllegal, R.array.incorrectBirthdate,
            R.array.incorrectBirthdate, R.array.incorrectBirthdate, R.array.passwordEmpty, R.array.passwordIllegal, R.array.passwordNotMatching};
        int[] focus = {R.id.Email, R.id.Email, R.id.Username, R.id.Username, R.id.birthDate, R.id.birthDate, R.id.birthDate, R.id.Password, R.id.Password, R.id.Password};
        for (int k = 0; k < cases.length; k++) {
            type(reg, FORM, cases[k]);
            assertEquals(title(reg, alerts[k]), press(reg, R.id.btnRegisterClick, false));
            // Besides the alert, the field at fault receives focus.
            assertTrue(reg.findViewById(focus[k]).isFocused());
        }
    }

    /** Robolectric's clock starts in 1970, before every birth date: the birth date check compares with today. */
    static void today() {
        assertTrue(SystemClock.setCurrentTimeMillis(System.currentTimeMillis()));
    }

    /** Taps the login screen's register button (the one labelled Register). */
    static RegisterActivity clickRegister(LoginActivity login, String goTo) {
        // Looks the button up by its visible text, asserting exactly one match.
        ArrayList<View> found = new ArrayList<View>();
        login.getWindow().getDecorView().findViewsWithText(found, "Register", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        return build(login, RegisterActivity.class, goTo);
    }

    @Test
    public void registerShowsTheSitesRefusalsThenCreatesAnAccountThatLogsIn() throws Exception {
        today();
        MainActivity main = launch();
        // While logged out, the uploaded-videos item leads to login with UserVideosActivity as the
        // goal, and register carries the same goal on.
        LoginActivity login = openFromMenu(main, R.id.action_uploaded_videos, LoginActivity.class, "UserVideosActivity");
        RegisterActivity reg = clickRegister(login, "UserVideosActivity");
        ((CheckBox) reg.findViewById(R.id.checkBoxTerms)).setChecked(true);
        ((CheckBox) reg.findViewById(R.id.checkBox16years)).setChecked(true);

        // Both tries pass the local checks (a request goes out). The site refuses the taken
        // username "tester" and the short password "abc12".
        type(reg, FORM, "new@player.example", "tester", "1990-04-12", "secret456", "secret456");
        press(reg, R.id.btnRegisterClick, true);
        assertEquals(title(reg, R.array.usernameAlreadyTaken), answer(reg));
        type(reg, FORM, "new@player.example", "new player", "1990-04-12", "abc12", "abc12");
        press(reg, R.id.btnRegisterClick, true);
        assertEquals(title(reg, R.array.passwordIllegal), answer(reg));

        type(reg, FORM, "new@player.example", "new player", "1990-04-12", "secret456", "secret456");
        press(reg, R.id.btnRegisterClick, true);
        // A successful registration starts the goal screen, UserVideosActivity.
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        assertEquals(UserVideosActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        // the new account is logged in, as after a login: the site's session and the account are kept
        assertTrue(siteKnows(LoginObject.recoverSid("eu", reg)));
        assertEquals("new player", AuxClass.getStringPreference("username", "", reg));

        // The login screen built earlier is still available, and the new account's name and
        // password log in there.
        type(login, LOGIN_FIELDS, "new player", "secret456");
        press(login, R.id.btnLoginClick, true);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(siteKnows(LoginObject.recoverSid("eu", login)));
    }

    @Test
    public void logoutFromTheMenuEndsTheSessionOnTheSiteAndInTheApp() throws Exception {
        MainActivity main = launch();
        final String sid = logInFromMenu(main);
        // The logout ends the session on the site, resets the stored id to "null" and puts login
        // back in the menu.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        waitFor(() -> LoginObject.recoverSid("eu", main).equals("null"));
        assertFalse(siteKnows(sid));
        assertTrue(shown(main, R.id.action_login));
        assertFalse(shown(main, R.id.action_logout));

        // a session the site has already ended: the logout is refused, the app keeps its state and says so
        LoginObject.assignSid(sid, main);
        shadowOf(main).clickMenuItem(R.id.action_logout);
        // Waits for a showing alert, since the refusal arrives only after the site's answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Please, try to logout later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused logout leaves the stored session id unchanged.
        assertEquals(sid, LoginObject.recoverSid("eu", main));
    }
}
