/*
 * Hands out a FirebaseAnalytics instance only when the service is enabled and consent is given,
 * and logs events through it. A null instance turns every logging call into a no-op, and
 * exceptions thrown while logging are printed rather than rethrown.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import app.consent.ConsentUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Wrapper to call FirebaseAnalytics without making it mandatory
 */
public abstract class AnalyticsLogger {

    public static FirebaseAnalytics getFirebaseAnalytics(Context context) {
        boolean isEnabled = ServiceGate.isEnabled(context);
        boolean isConsentGiven = ConsentUtils.isConsentGiven(context);

        // Null signals that the service is disabled or consent is missing; pass the result
        // straight to logEvent or logEventWithParam, which both accept null.
        return (isEnabled && isConsentGiven) ? FirebaseAnalytics.getInstance(context) : null;
    }

    public static void logEvent(FirebaseAnalytics firebaseAnalytics, String event) {
        if (firebaseAnalytics != null) {
            try {
                firebaseAnalytics.logEvent(event, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void logEventWithParam(FirebaseAnalytics firebaseAnalytics, String event, String key, String value) {
        if (firebaseAnalytics != null) {
            try {
                // A null value logs the event with no parameters rather than a Bundle holding
                // null.
                if (value != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(key, value);
                    firebaseAnalytics.logEvent(event, bundle);
                } else {
                    firebaseAnalytics.logEvent(event, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
