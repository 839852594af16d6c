/*
 * Decides whether Firebase may be used: true only when AppVersion reports the Google Play build
 * and Google Play services are available on the device. The wrappers in this package call it to
 * gate their Firebase calls.
 */
package com.obletix.firebase;

import android.content.Context;

import com.obletix.imagecombinersource.AppVersion;

public class FireHelper {

    private static final String TAG = "FireHelper";

    public static boolean canRunFirebase(Context mContext) {
        boolean runGoogle = true;
        boolean googlePlayServices = true;

        if (AppVersion.isGplayVersion(mContext)) {
            runGoogle = true;
        } else {
            runGoogle = false;
        }

        if (AppVersion.isGooglePlayServicesAvailable(mContext)) {
            googlePlayServices = true;
        } else {
            googlePlayServices = false;
        }

        if (runGoogle && googlePlayServices) {
            return true;
        } else {
            return false;
        }

    }
}
