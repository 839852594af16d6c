/*
 * Wraps Firebase Analytics so that events are logged only with consent and only on builds allowed
 * to use Firebase. getInstanceZombo returns either a live instance or null. Every log method
 * accepts that result directly and does nothing on null, so callers need no checks of their own.
 * Failures inside logging are printed and swallowed.
 */
package com.obletix.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obletix.dataprotection.EuDetector;

import java.text.NumberFormat;
import java.util.Locale;

public class FireAnalytics {

    public static final String String_auto = "auto";
    public static final String String_quality = "quality";
    public static final String String_item = "item";
    public static final String String_button = "button";
    public static final String String_type = "type";
    private static final String TAG = "FirebaseAnalytics";

    /**
     * Returns null when FireHelper forbids Firebase, or when the device is judged to be in the EU
     * and no consent is stored; outside the EU, consent is assumed.
     */
    public static FirebaseAnalytics getInstanceZombo(Activity activity) {
        boolean canRun = FireHelper.canRunFirebase(activity);

        boolean hasEuConsent = true;
        boolean isEuCountry = EuDetector.isEuCountry(activity);
        if (isEuCountry) {
            hasEuConsent = EuDetector.hasConsent(activity);
        }

        if (canRun && hasEuConsent) {
            return FirebaseAnalytics.getInstance(activity);
        } else {
            return null;
        }
    }

    /**
     * Logs the bare event name with no parameters.
     */
    public static void logCustomEvent(FirebaseAnalytics firebaseAnalytics, String event) {
        if (firebaseAnalytics != null) {
            try {
                firebaseAnalytics.logEvent(event, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    public static void logCustomEventWithStringParam(FirebaseAnalytics firebaseAnalytics, String event, String key, String value) {
        if (firebaseAnalytics != null) {
            try {
                // A null value logs the event with no parameters instead of a bundle holding a
                // null string.
                if (value != null) {
                    Bundle params = new Bundle();
                    params.putString(key, value);
                    firebaseAnalytics.logEvent(event, params);
                } else {
                    firebaseAnalytics.logEvent(event, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes a caller-built bundle through unchanged; a null bundle logs the bare event.
     */
    public static void logCustomEventWithParams(FirebaseAnalytics firebaseAnalytics, String event, Bundle bundle) {
        if (firebaseAnalytics != null) {
            try {
                if (bundle != null) {
                    firebaseAnalytics.logEvent(event, bundle);
                } else {
                    firebaseAnalytics.logEvent(event, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void logCustomEventWithIntParam(FirebaseAnalytics firebaseAnalytics, String event, String key, Integer value) {
        if (firebaseAnalytics != null) {
            try {
                if (value != null) {
                    // The value is sent as a string, formatted with English digits and no
                    // grouping, so 12345 becomes "12345" rather than "12,345" or digits of the
                    // device locale.
                    NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
                    numberFormat.setGroupingUsed(false);
                    String value2 = numberFormat.format(value);
                    Bundle params = new Bundle();
                    params.putString(key, value2);
                    firebaseAnalytics.logEvent(event, params);
                } else {
                    firebaseAnalytics.logEvent(event, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
