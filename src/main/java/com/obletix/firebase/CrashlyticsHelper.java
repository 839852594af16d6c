/*
 * Sends crash data to Firebase Crashlytics only when FireHelper allows Firebase on this build and
 * device, and offers a deliberate crash for testing.
 */
package com.obletix.firebase;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obletix.imagecombinersource.AppVersion;

public class CrashlyticsHelper {

    private static final boolean isTestBuild = false;

    public static void reportNonFatalException(Context mContext, Exception e) {
        // Any failure while recording is printed and swallowed, so reporting an error never raises
        // a new one in the caller.
        try {
            if (FireHelper.canRunFirebase(mContext)) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        }
    }

    // Deliberately throws a NullPointerException
    public static void crashApp() {
        int hola = Integer.valueOf(8);
        int hola2 = hola * ((Integer) null).intValue();
    }

    public static void setUserId(Context mContext) {
        if (AppVersion.isGplayVersion(mContext)) {
            FirebaseCrashlytics.getInstance().setUserId("");
        }
    }
}
