package analytics;

import android.content.Context;

import ads.AdAvailability;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class ErrorReporter {
    public static void recordException(Context context, Exception exc) {
        // Reporting failures are printed and swallowed so they never replace the original
        // exception.
        try {
            if (ServiceGate.isEnabled(context)) {
                FirebaseCrashlytics.getInstance().recordException(exc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendEmptyLog(Context context) {
        // Gated only on availability, not on the Google Play build that ServiceGate also checks.
        if (AdAvailability.isAvailable(context)) {
            FirebaseCrashlytics.getInstance().log("");
        }
    }
}
