/*
 * Turns a caller-supplied language code into a normalized key and applies the matching Locale to
 * the context's resources. setLocale first calls checkString to fill newLanguage, then builds the
 * locale from that key, saves the key under the "whichlang" preference and updates the resource
 * configuration.
 */
package library;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageConfiguration {
    private String whichlang;
    private Context context;
    /**
     * Normalized key written only by checkString; stays empty until a recognized code is checked.
     */
    private String newLanguage;

    public LanguageConfiguration(String language, Context context) {

        whichlang = language;
        this.context = context;
        this.newLanguage = "";

    }

    public Locale setLocale() {
        // The boolean result is ignored, so an unrecognized code leaves newLanguage as "" and the
        // final else builds new Locale("").
        checkString(whichlang);

        // Works on a copy so the current configuration is untouched until updateConfiguration
        // applies it.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        Locale locale;

        // Map the normalized value of newLanguage to a locale.

       if (newLanguage.equals("eu")) {
            // Reached for both "eu" and "en" input, giving a locale with an empty language.
            locale = new Locale("");
        } else if (newLanguage.equals("asia")) {
            locale = new Locale("in");
        } else if(newLanguage.equals("cn")) {
            locale = new Locale("zh");
        } else {
            // For example "ca" is normalized to "es" and yields new Locale("es").
            locale = new Locale(newLanguage);
        }


        config.locale = locale;

        // Save var newLanguage into sharedPreferences

        AuxClass.saveStringPreference("whichlang", newLanguage, context);

        context.getResources().updateConfiguration(config,context.getResources().
                getDisplayMetrics());

        return locale;

    }

    /**
     * Returns false and leaves newLanguage unchanged for an unknown code; a null s throws
     * NullPointerException because Java's switch on a String dereferences it. Examples: "sv"
     * becomes "se", "nb" becomes "no", "id" or "in" becomes "asia".
     */
    public boolean checkString(String s) {

        boolean value = true;

        // Update var newLanguage.

        switch (s) {
            case "eu":
            case "en":
                newLanguage = "eu";
                break;
            case "fr":
                newLanguage = "fr";
                break;
            case "pt":
                newLanguage = "pt";
                break;
            case "it":
                newLanguage = "it";
                break;
            case "es":
            case "ca":
            case "gl":
                newLanguage = "es";
                break;
            case "asia":
            case "id":
            case "in":
                newLanguage = "asia";
                break;
            case "se":
            case "sv":
                newLanguage = "se";
                break;
            case "dk":
            case "da":
                newLanguage = "dk";
                break;
            case "no":
            case "nb":
                newLanguage = "no";
                break;
            case "fi":
                newLanguage = "fi";
                break;
            case "pl":
                newLanguage = "pl";
                break;
            case "de":
                newLanguage = "de";
                break;
            case "nl":
                newLanguage = "nl";
                break;
            case "cn":
            case "zh":
                newLanguage = "cn";
                break;

            default:
                value = false;
        }

        return value;
    }
}
