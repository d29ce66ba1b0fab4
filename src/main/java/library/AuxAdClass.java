/*
 * Decides whether an interstitial, a preroll or a post-video preroll ad should be shown now, using
 * the counters and frequencies kept in the shared SettingsObject instance. Each check first
 * confirms its slot is active, then increments that slot's counter before reading it back. So a
 * call that returns false still advances the count. The result is true only when the counter reads
 * exactly 1 after the increment and the frequency is non-zero.
 */
package library;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AuxAdClass {
	private static FragmentManager fragmentManager;
	
	public static boolean shouldShowInterstitialFragment(Activity activity){
		// Start for the interstitial ad.
		SettingsObject setobj = SettingsObject.getInstance(activity);
		if (!setobj.isInterstitialActive())
			return false;
		// Incrementing before the comparison means a counter that was at 0 becomes 1 on this call
		// and qualifies.
		setobj.increaseInterstitialCount();
		int adFreq = setobj.getFrequencyOfInterstitial();
		if (setobj.getInterstitialCount() != 1 || adFreq == 0)
			return false;
		return true;
	}
	
	public static boolean showPrerollAd(Activity activity) {
		// Start for the preroll ad.
		SettingsObject setobj = SettingsObject.getInstance(activity);
		if (!setobj.isPrerollActive())
			return false;
		setobj.increasePrerollCount();
		int adFreq = setobj.getFrequencyOfPreroll();
		if (setobj.getPrerollCount() != 1 || adFreq == 0)
			return false;
		return true;
	}
	
	public static boolean showPrerollAdAfterVideo(Activity activity) {
		SettingsObject setobj = SettingsObject.getInstance(activity);

		if (setobj.isPrerollAfterVideoActive()) {
			setobj.increasePrerollAfterVideoCount();
			int frequency = setobj.getFrequencyOfPrerollAfterVideo();

			if (setobj.getPrerollAfterVideoCount() == 1 && frequency != 0) {
				return true;
			} else
				return false;
		} else
			return false;
	}
}
