/*
 * Answers build-flavour and device questions that the ads, sharing and premium code branch on. The
 * flavour checks look for marker substrings in the appVersionIdentifier string resource and cache
 * each answer in a static Boolean, so the resource is read at most once per flag per process. The
 * device checks read Build.MANUFACTURER. The ad and offer checks combine the flavour answer with
 * EntitlementStore's entitlement.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obletix.imagecombiner.R;

import billing.EntitlementStore;

public class AdAvailability {
    private static final String LOG_TAG = "AdAvailability";
    /**
     * Each cached flag starts null, meaning not yet computed, and is filled on its first call. The
     * markers are tested independently, so one identifier can make several flags true.
     */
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
            // Plain case-sensitive substring test: an identifier containing both the amazon and
            // free markers sets this flag and isFreeVersion to true.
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
            // Set to false before the lookup, so a thrown exception still caches false rather than
            // leaving null. The match is case-sensitive, unlike isXiaomiDevice.
            deviceKindle = false;
            try {
                deviceKindle = Build.MANUFACTURER.contains("Amazon");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceKindle;
    }


    public static boolean isAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS counts as unavailable. Nothing is cached, so each call
        // asks Play services again.
        return (result == ConnectionResult.SUCCESS);
    }

    public static boolean isXiaomiDevice() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("xiaomi");
    }

    /**
     * Ads are shown only to a user who owns no purchase or subscription.
     */
    public static boolean isAdAvailable(Activity activity) {
        return !EntitlementStore.isEntitled(activity);
    }

    /**
     * Whether the premium offer (the main screen's banner) is shown: to a user without an
     * entitlement, in the Google Play build that can sell it.
     */
    public static Boolean isFeatureEnabled(Activity activity) {
        return isGplayVersion(activity) && !EntitlementStore.isEntitled(activity);
    }
}
