/*
 * Process-wide singleton that holds ad frequencies and on/off flags, notification options, rate
 * and feedback settings, an info panel and a country set. The constructor loads values from
 * preferences with defaults, and setSettings applies a JSON object from the server, updating
 * fields and persisting each value it receives. The active flags are read from preferences on
 * every call, the notification options come from the user's default shared preferences, and the
 * three counters live only in memory, cycling from 1 up to their frequency.
 */
package library;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsObject {

    /**
     * Created by the first getInstance call; the context passed then is kept, and contexts passed
     * later are ignored.
     */
    private static SettingsObject mInstance = null;
    private static final String TAG = "SettingsObject";
    private Context context = null;
    /**
     * Counters start at 0 on every construction and are never persisted.
     */
    private int frequencyOfInterstitial, interstitialCount;
    private int frequencyOfPreroll, frequencyOfPrerollAfterVideo, prerollCount, prerollAfterVideoCount;
    private boolean showRateThisApp = false;
    private String feedbackThisApp = "";
    private boolean hasInfoPanel = false;
    private int infoPanelId = 0;
    private Set<String> arCountries;

    private SettingsObject(Context context) {
        this.context = context;
        frequencyOfInterstitial = AuxClass.getIntPreference("frequencyOfInterstitial", 10, context);
        interstitialCount = 0;
        frequencyOfPreroll = AuxClass.getIntPreference("frequencyOfPreroll", 2, context);
        frequencyOfPrerollAfterVideo = AuxClass.getIntPreference("frequencyOfPrerollAfterVideo", 2, context);
        prerollCount = 0;
        arCountries = AuxClass.getStringArrayPreference("arCountries", context);
        hasInfoPanel = AuxClass.getBooleanPreference("hasInfoPanel",false, context);
        infoPanelId = AuxClass.getIntPreference("infoPanelId", 0, context);
    }

    public static SettingsObject getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SettingsObject(context);
        }
        return mInstance;

    }

    /**
     * Each key is applied only when present. Because one try block covers every key, a
     * JSONException such as a wrong value type stops processing at that key, keeping values
     * already saved and skipping later keys.
     */
    public void setSettings(JSONObject json) {

        try {
            if(json.has("frequencyOfInterstitial")) {
                int frequency = json.getInt("frequencyOfInterstitial");
                // Negative values fall back to 10, while 0 is kept. For example -1 stores 10.
                frequencyOfInterstitial = (frequency  < 0 ? 10 : frequency);
                AuxClass.saveIntPreference("frequencyOfInterstitial", frequencyOfInterstitial, context);
            }

            if(json.has("activeInterstitial")) {
                if (json.has("activeInterstitial")) {
                    // A flag counts as on only when its text is "true"; getString also turns a
                    // JSON boolean true into "true".
                    AuxClass.saveBooleanPreference("activeInterstitial", json.getString("activeInterstitial").equals("true"), context);
                }
            }

            if(json.has("frequencyOfPreroll")) {
                int frequency = json.getInt("frequencyOfPreroll");
                // Negative values fall back to 2, as for the interstitial frequency.
                frequencyOfPreroll = (frequency  < 0 ? 2 : frequency);
                AuxClass.saveIntPreference("frequencyOfPreroll", frequencyOfPreroll, context);
            }

            if(json.has("frequencyOfPrerollAfterVideo")) {
                int frequency = json.getInt("frequencyOfPrerollAfterVideo");
                // Here only 0 falls back to 2, and a negative value is stored as given.
                frequencyOfPrerollAfterVideo = frequency == 0 ? 2 : frequency;
                AuxClass.saveIntPreference("frequencyOfPrerollAfterVideo", frequencyOfPrerollAfterVideo, context);
            }

            if(json.has("activePreroll")) {
                if (json.has("activePreroll")) {
                    AuxClass.saveBooleanPreference("activePreroll", json.getString("activePreroll").equals("true"), context);
                }
            }

            if(json.has("activePrerollAfterVideo")) {
                if (json.has("activePrerollAfterVideo")) {
                    AuxClass.saveBooleanPreference("activePrerollAfterVideo", json.getString("activePrerollAfterVideo").equals("true"), context);
                }
            }


            if(json.has("activeStandard")) {
                AuxClass.saveBooleanPreference("activeStandard", json.getString("activeStandard").equals("true"), context);
            }

            if(json.has("smartphoneBig")) {
                AuxClass.saveBooleanPreference("smartphoneBig", json.getString("smartphoneBig").equals("true"), context);
            }

            if(json.has("frequencyOfNotifications")) {
                int frequency = json.getInt("frequencyOfNotifications");
                // 0 becomes 30, the same default getFrequencyOfNotifications uses.
                frequency = (frequency == 0 ? 30 : frequency);
                AuxClass.saveIntPreference("frequencyOfNotifications", frequency, context);
            }

            if(json.has("showRateThisApp")) {
                showRateThisApp = json.getString("showRateThisApp").equals("true");
                AuxClass.saveBooleanPreference("showRateThisApp", showRateThisApp, context);            }

            if(json.has("feedbackThisApp")) {
                feedbackThisApp = json.getString("feedbackThisApp");
                AuxClass.saveStringPreference("feedbackThisApp",feedbackThisApp, context);            }

            if(json.has("arCountries")) {
                JSONArray arr = json.getJSONArray("arCountries");
                // Replaces the whole set rather than merging with the stored one.
                arCountries = new HashSet<>();
                for(int i = 0; i< arr.length(); i++) {
                    arCountries.add(arr.getString(i));
                }
                AuxClass.saveStringArrayPreference("arCountries", arCountries, context);
            }

            if(json.has("showInfoPanel")) {
                JSONObject value = json.getJSONObject("showInfoPanel");
                if(value.has("id")) {
                    infoPanelId = value.getInt("id");
                    // The panel is armed only when the "alreadyShownInfoPanel_<id>" preference is
                    // false, so reaching the inner block sets hasInfoPanel to true. For an already
                    // shown id nothing is persisted, though infoPanelId in memory has already
                    // changed.
                    if(!(AuxClass.getBooleanPreference("alreadyShownInfoPanel_"+infoPanelId, false, context))) {
                        if (!(AuxClass.getBooleanPreference("alreadyShownInfoPanel_" + infoPanelId, false, context))) {
                            hasInfoPanel = true;
                        } else {
                            hasInfoPanel = false;
                        }
                        AuxClass.saveBooleanPreference("hasInfoPanel", hasInfoPanel, context);
                        AuxClass.saveIntPreference("infoPanelId", infoPanelId, context);
                    }
                } else {
                    // Clears only the stored flag; the in-memory hasInfoPanel keeps its value
                    // until the next construction.
                    AuxClass.saveBooleanPreference("hasInfoPanel", false, context);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Read fresh from preferences each time and false until settings have been received.
     */
    public boolean isInterstitialActive() {
        return AuxClass.getBooleanPreference("activeInterstitial", false, context);
    }

    public boolean isPrerollActive() {
        return AuxClass.getBooleanPreference("activePreroll", false, context);
    }

    public boolean isPrerollAfterVideoActive() {
        return AuxClass.getBooleanPreference("activePrerollAfterVideo", false, context);
    }

    public boolean isAdRowActive() {
        return AuxClass.getBooleanPreference("activeStandard", false, context);
    }

    public boolean isAdBigRowActive() {
        return AuxClass.getBooleanPreference("smartphoneBig", false, context);
    }

    public boolean receiveNotifications() {
        // The four notification options read the default shared preferences and default to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_sync", true);
    }

    public boolean avoidNotificationsAtNight() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_at_night", true);
    }

    public boolean notificationSound() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_sound", true);
    }

    public boolean notificationVibrate() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_vibrate", true);
    }

    public int getFrequencyOfInterstitial() {
        return frequencyOfInterstitial;
    }

    public int getFrequencyOfPreroll() {
        return frequencyOfPreroll;
    }

    public int getFrequencyOfPrerollAfterVideo() {
        return frequencyOfPrerollAfterVideo;
    }

    public int getFrequencyOfNotifications() {
        // Read from preferences on each call rather than from a field.
        return AuxClass.getIntPreference("frequencyOfNotifications", 30, context);
    }

    public int getInterstitialCount() {
        return interstitialCount;
    }

    public int getPrerollCount() {
        return prerollCount;
    }

    public int getPrerollAfterVideoCount() {
        return prerollAfterVideoCount;
    }

    public boolean showRateThisApp() {
        return showRateThisApp;
    }

    public String feedbackThisApp() {
        return feedbackThisApp;
    }

    public void setInterstitialCount(int interstitialCount) {

        // Clamped to the frequency. With a frequency of 10, setting 15 stores 10.
        this.interstitialCount = interstitialCount > frequencyOfInterstitial ? frequencyOfInterstitial : interstitialCount;

    }

    /**
     * The count wraps around to 1 after reaching the frequency. With a frequency of 3 it runs 1,
     * 2, 3, 1, and with 0 it stays at 1.
     */
    public void increaseInterstitialCount() {
        if (interstitialCount >= frequencyOfInterstitial) {
            interstitialCount = 0;
        }
        interstitialCount++;
    }

    /**
     * Wraps around in the same way, using frequencyOfPreroll.
     */
    public void increasePrerollCount() {
        if (prerollCount >= frequencyOfPreroll) {
            prerollCount = 0;
        }
        prerollCount++;
    }

    /**
     * Wraps around in the same way, using frequencyOfPrerollAfterVideo; the field starts at Java's
     * default 0.
     */
    public void increasePrerollAfterVideoCount() {
        if (prerollAfterVideoCount >= frequencyOfPrerollAfterVideo) {
            prerollAfterVideoCount = 0;
        }
        prerollAfterVideoCount++;
    }

    public boolean hasInfoPanel() {
        return hasInfoPanel;
    }

    public int getInfoPanelId() {
        return infoPanelId;
    }

    /**
     * Returns the internal set itself, so changes made by a caller affect this object.
     */
    public Set<String> getArCountries() {
        return arCountries;
    }
}
