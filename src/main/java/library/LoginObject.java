/*
 * Keeps one login session per normalized language key in preferences, as a session id under
 * "<key>Sid" and a login timestamp under "<key>Time", with the literal string "null" marking an
 * empty slot. assignSid writes both entries for the key stored under "whichlang", and recoverSid
 * and recoverLoginTime read them back. checkIsOnLine combines a stored sid with the timestamp's
 * age into three states. askForLogin opens a dialog that can start LoginActivity, and keepMeLogged
 * starts a login through UserFunctions when the user setting allows it.
 */
package library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.peldatra.LoginActivity;
import com.peldatra.R;

import java.util.Calendar;
import java.util.HashMap;

public class LoginObject {

    /**
     * Result codes of checkIsOnLine, in increasing order of login state.
     */
    public static final int NOT_LOGGED = 0;
    public static final int SHOULD_BE_LOGGED = 1;
    public static final int IS_LOGGED = 2;

	public LoginObject() {

	}

    /**
     * Returns "null" when either argument is null, when the key is not one of the listed
     * normalized keys (raw codes such as "en" do not match), or when nothing is stored for that
     * key.
     */
    public static String recoverSid(String whichlang, Context context) {

        String value = "null";
        if(whichlang != null && context != null) {
        switch (whichlang) {
            case "eu":
                value = AuxClass.getStringPreference("euSid", "null", context);
                break;
            case "se":
                value = AuxClass.getStringPreference("seSid", "null", context);
                break;
            case "dk":
                value = AuxClass.getStringPreference("dkSid", "null", context);
                break;
            case "no":
                value = AuxClass.getStringPreference("noSid", "null", context);
                break;
            case "fr":
                value = AuxClass.getStringPreference("frSid", "null", context);
                break;
            case "fi":
                value = AuxClass.getStringPreference("fiSid", "null", context);
                break;
            case "it":
                value = AuxClass.getStringPreference("itSid", "null", context);
                break;
            case "pt":
                value = AuxClass.getStringPreference("ptSid", "null", context);
                break;
            case "pl":
                value = AuxClass.getStringPreference("plSid", "null", context);
                break;
            case "es":
                value = AuxClass.getStringPreference("esSid", "null", context);
                break;
            case "de":
                value = AuxClass.getStringPreference("deSid", "null", context);
                break;
            case "asia":
                value = AuxClass.getStringPreference("asiaSid", "null", context);
                break;
            case "nl":
                value = AuxClass.getStringPreference("nlSid", "null", context);
                break;
            case "cn":
                value = AuxClass.getStringPreference("cnSid", "null", context);
                break;
            default:
        }
        }


        return value;
    }

    /**
     * Unlike recoverSid, an unknown key yields an empty string instead of "null", and a null key
     * throws NullPointerException from the switch.
     */
    public static String recoverLoginTime(String whichlang, Context context) {
        String value = "";
        switch (whichlang) {
            case "eu":
                value = AuxClass.getStringPreference("euTime", "null", context);
                break;
            case "se":
                value = AuxClass.getStringPreference("seTime", "null", context);
                break;
            case "dk":
                value = AuxClass.getStringPreference("dkTime", "null", context);
                break;
            case "no":
                value = AuxClass.getStringPreference("noTime", "null", context);
                break;
            case "fr":
                value = AuxClass.getStringPreference("frTime", "null", context);
                break;
            case "fi":
                value = AuxClass.getStringPreference("fiTime", "null", context);
                break;
            case "it":
                value = AuxClass.getStringPreference("itTime", "null", context);
                break;
            case "pt":
                value = AuxClass.getStringPreference("ptTime", "null", context);
                break;
            case "pl":
                value = AuxClass.getStringPreference("plTime", "null", context);
                break;
            case "es":
                value = AuxClass.getStringPreference("esTime", "null", context);
                break;
            case "de":
                value = AuxClass.getStringPreference("deTime", "null", context);
                break;
            case "asia":
                value = AuxClass.getStringPreference("asiaTime", "null", context);
                break;
            case "cn":
                value = AuxClass.getStringPreference("cnTime", "null", context);
                break;
            case "nl":
                value = AuxClass.getStringPreference("nlTime", "null", context);
                break;
            default:
        }
        return value;
    }

    /**
     * Returns false without storing anything while "whichlang" holds the "null" sentinel;
     * otherwise the key is prefixed to the entry names, so "fr" writes "frSid" and "frTime".
     */
    public static boolean assignSid(String sid, Context context){

        String time;

        String whichlang = AuxClass.getStringPreference("whichlang", "null", context);

        if(!whichlang.equals("null")) {

            AuxClass.saveStringPreference(whichlang + "Sid", sid, context);
            // A "null" sid stores a "null" time too, so checkConnectionExpired then reports the
            // session as not valid.
            if(!sid.equals("null")) {
                time = String.valueOf(Calendar.getInstance().getTimeInMillis());
            } else {
                time = "null";
            }
            AuxClass.saveStringPreference(whichlang + "Time",time, context);

            return true;

        } else {
            return false;
        }
    }


    /**
     * Saves the credentials from the result map, then copies the sid kept under the plain "sid"
     * key into the current language's slot through assignSid. The casts throw ClassCastException
     * if either value is not a String.
     */
    public static boolean confirmLoginData(Context context, HashMap<String,Object> result) {

        boolean login;

        String username, password, sid;

        sid = AuxClass.getStringPreference("sid","null", context);

        username = (String) result.get("username");
        password = (String) result.get("password");
        AuxClass.saveStringPreference("username", username, context);
        AuxClass.saveStringPreference("password", password, context);

        login = assignSid(sid, context);

        return login;

    }

    // Check if user is online.

    public int checkIsOnLine(String whichlang, boolean ask_for_login, Activity c) {
        // Returns 0 if not logged.
        // Returns 1 if logged but login expired.
        // Returns 2 if logged.


        if(checkLogedCountry(whichlang, ask_for_login, c)) {
            // logged
            if(checkConnectionExpired(whichlang, c)) {
                // A sid is stored and its timestamp is under 23 minutes old.
                return IS_LOGGED;
            } else {
                // A sid is stored but its timestamp is "null" or too old.
                return SHOULD_BE_LOGGED;
            }
        } else {
            return NOT_LOGGED;
        }

    }

    // Check if login is still valid (less than 23 minutes old).

    public boolean checkConnectionExpired(String whichlang, Activity c) {

        // Despite the name, returns true while the login is still valid.
        String time = recoverLoginTime(whichlang, c);

        if(!time.equals("null")) {
            long now = Calendar.getInstance().getTimeInMillis();
            long loginTime = Long.valueOf(time);

        // 1380000 ms is 23 × 60 × 1000. Example: a login 1,000,000 ms ago gives 1,000,000 <
        // 1,380,000, so true.
        return (now - loginTime) < 1380000L;


        } else {
            return false;
        }
    }

    public boolean checkLogedCountry(String whichlang, boolean ask_for_login, Activity c) {
        // Any stored value other than "null" counts as logged in; the sid itself is not checked.
        String sid = LoginObject.recoverSid(whichlang, c);

        if(!sid.equals("null")) {
            return true;
        } else {
            if(ask_for_login)
            askForLogin(c);
            // Returns at once; the dialog's result does not change this return value.
            return false;
        }
    }

    public void askForLogin(Activity c) {
        // Copied into finals so the anonymous click listener can use them; the caller's simple
        // class name goes to LoginActivity as the "goToActivity" extra.
        final String activity = c.getClass().getSimpleName();
        final Activity mC = c;
        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        Resources res = c.getResources();
        String[] values;
        // The array must hold at least two entries, title first and message second, or indexing
        // throws ArrayIndexOutOfBoundsException.
        values = res.getStringArray(R.array.login);

        String title = values[0];
        String message = values[1];

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Intent i = new Intent(mC, LoginActivity.class);
                        i.putExtra("goToActivity", activity);
                        mC.startActivity(i);
                    }
                })

                .setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        builder.show();

    }

    public static void keepMeLogged(Activity c) {

        // Defaults to true when the user has never set the option.
        boolean keep_me_logged = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("stay_logged", true);

        if (keep_me_logged) {

            // Falls back to "eu" here rather than the "null" sentinel used by assignSid.
            String whichlang=AuxClass.getStringPreference("whichlang","eu",  c);
            UserFunctions mUserFunction = new UserFunctions(whichlang, c);
            mUserFunction.showAlerts(false);
            // Passes null as the first argument and the calling activity's simple class name.
            mUserFunction.tryLogin(null,c.getClass().getSimpleName());
        }
    }

}
