package com.obletix.imagecombinersource;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obletix.imagecombiner.R;

/**
 * Lazily caches flags for the process lifetime. The first call computes each flag and later calls
 * return the cached value. The context is read only on that first call.
 */
public class AppVersion {
    private static final String LOG_TAG = "AppVersion";
    private static Boolean isAmazonVersion;
    private static Boolean isFreeVersion;
    private static Boolean isGplayVersion;
    private static Boolean deviceKindle;

    private static final String facemsg = "facemsg";
    private static final String mgtool = "mgtool";
    private static final String amazon = "amazon";

    private static final String gplay = "gplay";
    private static final String free = "free";
    private static final String paid = "paid";

    public static Boolean isAmazonversion(Context context) {
        if (isAmazonVersion==null) {

            String appVersionId = context.getString(R.string.appVersionIdentifier);
            // This is a substring match on the appVersionIdentifier resource, so one identifier
            // can set several flags, e.g. both "amazon" and "free".
            if ((appVersionId.contains(amazon))) {
                isAmazonVersion = true;
            } else {
                isAmazonVersion = false;
            }
        }
        return isAmazonVersion;
    }


    public static Boolean isGplayVersion(Context context) {
        if (isGplayVersion==null) {
            String appVersionId = context.getString(R.string.appVersionIdentifier);
            if ((appVersionId.contains(gplay))) {
                isGplayVersion = true;
            } else {
                isGplayVersion = false;
            }
        }
        return isGplayVersion;
    }

    public static Boolean isFreeVersion(Context context) {
        if (isFreeVersion==null) {
            String appVersionId = context.getString(R.string.appVersionIdentifier);
            if ((appVersionId.contains(free))) {
                isFreeVersion = true;
            } else {
                isFreeVersion = false;
            }
        }
        return isFreeVersion;
    }


    public static Boolean isDeviceKindle() {
        if(deviceKindle==null) {
            // Preset to false so a failed manufacturer lookup still caches a value and is not
            // retried.
            deviceKindle = false;
            try {
                deviceKindle = Build.MANUFACTURER.contains("Amazon");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceKindle;
    }


    /**
     * Not cached: it queries on every call and is true only for ConnectionResult.SUCCESS.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return (result == ConnectionResult.SUCCESS);
    }


}
