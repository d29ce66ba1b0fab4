package chromecast;

import android.app.Activity;

// Stand-in for the cast manager library's BaseCastManager: Google Play services count as present.
public abstract class BaseCastManager {

    public static boolean checkGooglePlayServices(Activity activity) {
        return true;
    }
}
