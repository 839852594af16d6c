package checks;

import android.app.Activity;

import ads.AdAvailability;
import ads.helper.InterstitialAdHelper;

/**
 * Whether a full-screen ad can be shown over a screen now.
 */
public abstract class ActivityChecks {

    /**
     * True for a user who sees ads, on a screen still in use, while an interstitial is loaded.
     */
    public static boolean isAvailable(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        return AdAvailability.isAdAvailable(activity) && InterstitialAdHelper.getInstance(activity).isAdLoaded();
    }
}
