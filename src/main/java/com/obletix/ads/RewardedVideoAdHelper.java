/*
 * Keeps one shared helper that gates rewarded video ads on a remote-config flag and shows them
 * through Appodeal over the most recently supplied Activity. Call initAd first: it reads the flag,
 * records it, and starts Appodeal rewarded ads, and isAdLoaded reports false until the flag has
 * been set. showAd shows an ad only when Appodeal reports a rewarded video loaded, and it logs any
 * exception instead of throwing it.
 */
package com.obletix.ads;

import android.app.Activity;
import android.util.Log;

import com.appodeal.ads.Appodeal;
import com.obletix.firebase.FireRemoteConfig;

public class RewardedVideoAdHelper {
    private static final String LOG_TAG = "RewardedVideoAdHelper";
    static private RewardedVideoAdHelper adHelper;
    private Activity activity = null;
    private boolean appodealEnabled;

    private RewardedVideoAdHelper(Activity act) {
        this.activity = act;
        appodealEnabled = false;
    }

    /**
     * One instance; ads are shown over the Activity passed last.
     */
    public static RewardedVideoAdHelper getAdHelper(Activity act) {
        if (adHelper == null) {
            adHelper = new RewardedVideoAdHelper(act);
        }
        // Reassigned on every call, even when the instance already exists, so later shows use the
        // newest Activity.
        adHelper.activity = act;

        return adHelper;
    }

    private boolean initAppoDealRewardedAds() {
        AppodealHelper.appodealRewardedInit(activity);
        // Returns true whenever the init call returns normally.
        return true;
    }

    private void showAd02() {
        Log.i(LOG_TAG, "showFsAd02()");
        // Returns silently when nothing is loaded, so callers get no sign that no ad appeared.
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(activity, Appodeal.REWARDED_VIDEO);
        }
    }

    public boolean initAd() {
        Log.i(LOG_TAG, "initFsAd()");
        boolean initOk = false;

        boolean addAppo = FireRemoteConfig.isAppodealEnabled(activity);

        if (addAppo) {
            appodealEnabled = true;
            Log.i(LOG_TAG, "appodealEnabled " + appodealEnabled);
            initOk = initAppoDealRewardedAds();
        }

        // Stays false when remote config disables Appodeal, and appodealEnabled also stays false
        // then.
        return initOk;
    }




    public boolean isAdLoaded() {
        if (appodealEnabled) {
            final boolean isLoaded = Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
            Log.i(LOG_TAG, "isAdLoaded->" + isLoaded);

            return isLoaded;
        } else {
            return false;
        }
    }


    public void showAd() {
        Log.i(LOG_TAG, "showFsAd()");
        try {
            showAd02();
        } catch (java.lang.Exception exe) {
            Log.e(LOG_TAG, "showFsAd Exception");
            exe.printStackTrace();
        }

    }
}
