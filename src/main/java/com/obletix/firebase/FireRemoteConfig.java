/*
 * Keeps Firebase Remote Config values current and reads feature flags from them. checkReadTime
 * compares the time of the last successful fetch, stored through SettingsHelper, with a 12 hour
 * window (one minute in test mode). When that window has expired it fetches and activates new
 * values; otherwise it only registers the bundled defaults. The getters return fixed fallbacks
 * when FireHelper forbids Firebase, and otherwise read whatever values are active.
 */
package com.obletix.firebase;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.obletix.help.SettingsHelper;
import com.obletix.imagecombiner.R;
import com.obletix.imagecombinersource.AppVersion;

public class FireRemoteConfig {

    protected static final String TAG = "FireRemoteConfigL";

    private static boolean isTestMode = false;

    protected static final String gAnalitcsCategory = "FireRemoteConfig";

    /**
     * 12 * 60 * 60 = 43,200 seconds; the millisecond form is compared with the age of the last
     * fetch, and the second form is passed to fetch.
     */
    public static final long cacheExpirationInSec = 12 * 60 * 60;
    public static final long cacheExpirationInMilSec = cacheExpirationInSec * 1000;

    //TEST
    public static final long cacheExpirationInSecTEST = 1 * 60;
    public static final long cacheExpirationInMilSecTEST = cacheExpirationInSecTEST * 1000;

    public static final long adDataReset = 2 * 24 * 60 * 60 * 1000;

    private static final String par_licenceSkip = "YzcPC7h384FA";
    /**
     * Minimum gap in milliseconds between refresh attempts within one process; lastRefreshCalled
     * starts at 0, so the first check after launch is never held back by it.
     */
    public static final long delayBeetwenRefreshCall = 30000;
    private static long lastRefreshCalled = 0;
    private static final String par_LvlTimer = "LvlTimer";
    private static final String par_AppodealEnabledV1 = "AppodealEnabledV1";

    /**
     * Entry point that skips all Remote Config work when Firebase is not allowed; checkReadTime
     * itself does not check.
     */
    public static void checkReadTimeAndAvalibility(Activity activity) {
        boolean canRunFirebase = FireHelper.canRunFirebase(activity);
        if (canRunFirebase) {
            checkReadTime(activity);
        }
    }

    public static void checkReadTime(Activity activity) {
        Log.i(TAG, "checkReadTime");
        long currentTime = System.currentTimeMillis();
        long lastFireRemoteConfigMillisec = SettingsHelper.getFireRemoteConfigTime(activity);
        long resetTime = currentTime - lastFireRemoteConfigMillisec;

        long cache = cacheExpirationInMilSec;
        if (isTestMode) {
            cache = cacheExpirationInMilSecTEST;
        }

        boolean defaultValues = true;
        // Example: a fetch stored 13 hours ago gives 46,800,000 ms, above 43,200,000, so a refresh
        // starts unless one began within the last 30,000 ms; in every other case the defaults are
        // registered instead.
        if (resetTime > cache) {
            long lastCallTime = currentTime - lastRefreshCalled;
            if (lastCallTime > delayBeetwenRefreshCall) {
                refreshConfig(activity);
                defaultValues = false;
            }
        }

        if (defaultValues) {
            setDefaultValues(activity);
        }
    }

    private static void setDefaultValues(Activity activity) {
        Log.i(TAG, "setDefaultValues()");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.i(TAG, "setDefaultValues onComplete");
                    }
                });
    }

    private static void refreshConfig(final Activity activity) {
        Log.i(TAG, "refreshConfig");
        // Set before the fetch starts, so a failed fetch still blocks another attempt for 30
        // seconds.
        lastRefreshCalled = System.currentTimeMillis();
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        long cacheExpiration = cacheExpirationInSec;
        if (isTestMode) {
            cacheExpiration = cacheExpirationInSecTEST;
        }

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Defaults are registered here too, because this path skips setDefaultValues.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Fetch remote config
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "fetch isSuccessful");
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig.activate();
                            // The stored time changes only on success, so after a failure
                            // checkReadTime keeps trying, at most once per 30 seconds.
                            SettingsHelper.setFireRemoteConfigTime(activity, System.currentTimeMillis());
                        } else {
                            Log.i(TAG, "fetch fail");
                        }
                    }
                });
    }

    /**
     * Returns 0 when Firebase is not allowed; otherwise the active value for its key, which may
     * come from the defaults resource.
     */
    public static long getLicenceSkipTime(Context context) {
        long aktiveSec = 0;
        boolean canRunFirebase = FireHelper.canRunFirebase(context);
        if (canRunFirebase) {
            aktiveSec = FirebaseRemoteConfig.getInstance().getLong(par_licenceSkip);
        }
        return aktiveSec;
    }

    /**
     * Returns false when Firebase is not allowed, otherwise the active remote flag.
     */
    public static boolean isLvlTimerEnabled(Context context) {
        boolean AppBoardEnabled = false;
        boolean canRunFirebase = FireHelper.canRunFirebase(context);
        if (canRunFirebase) {
            AppBoardEnabled = FirebaseRemoteConfig.getInstance().getBoolean(par_LvlTimer);
        }


        Log.i(TAG, "isLvlTimerEnabled " + AppBoardEnabled);
        return AppBoardEnabled;
    }

    public static boolean isAppodealEnabled(Context context) {
        boolean appodealEnabled0 = false;
        boolean canRunFirebase = FireHelper.canRunFirebase(context);
        if (canRunFirebase) {
            appodealEnabled0 = FirebaseRemoteConfig.getInstance().getBoolean(par_AppodealEnabledV1);
        }

        boolean appodealEnabled = appodealEnabled0;
        // The Amazon build always gets false, whatever the remote flag says.
        if (AppVersion.isAmazonversion(context)) {
            appodealEnabled = false;
        }

        Log.i(TAG, "isAppodealEnabled " + appodealEnabled);
        return appodealEnabled;
    }
}
