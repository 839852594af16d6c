package analytics;

import android.content.Context;

import ads.AdAvailability;

public abstract class ServiceGate {
    /**
     * True only when Google Play services are available and this is the Google Play build.
     */
    public static boolean isEnabled(Context context) {
        boolean isAvailable = AdAvailability.isAvailable(context);
        boolean isGplayVersion = AdAvailability.isGplayVersion(context);
        return isAvailable && isGplayVersion;
    }
}
