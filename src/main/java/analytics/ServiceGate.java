package analytics;

import android.content.Context;

import ads.AdAvailability;

public abstract class ServiceGate {
    /**
     * True only when the ad layer reports both that it is available and that it is enabled.
     */
    public static boolean isEnabled(Context context) {
        boolean isAvailable = AdAvailability.isAvailable(context);
        boolean isEnabled = AdAvailability.isGplayVersion(context);
        return isAvailable && isEnabled;
    }
}
