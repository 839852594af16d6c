/*
 * An AdMob AdListener that logs every ad event and forwards only load success and load failure to
 * a ZomboBannerAdListener. Detaching that listener with removeListener leaves the logging in
 * place.
 */
package com.obletix.ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public class AdMobAdListener02 extends AdListener {

    private static final String LOG_TAG = "AdMobAdListener";
    /**
     * Can be null; each forward checks for null first.
     */
    private AdDataV3.ZomboBannerAdListener bannerListener;


    public AdMobAdListener02(AdDataV3.ZomboBannerAdListener bannerListener) {
        super();
        this.bannerListener = bannerListener;
    }

    /**
     * After this call, load results are still logged but no longer forwarded.
     */
    public void removeListener() {
        this.bannerListener = null;
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        Log.i(LOG_TAG, "onAdClicked");
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        Log.i(LOG_TAG, "onAdClosed");
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);

        if (bannerListener != null) {
            bannerListener.bannerAdFailed();
        }

        // The error is logged through LoadAdError.toString() after the listener has been told.
        Log.i(LOG_TAG, "onAdFailedToLoad errorCode"+ loadAdError.toString());
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
        Log.i(LOG_TAG, "onAdImpression");
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        Log.i(LOG_TAG, "onAdLoaded");

        if (bannerListener != null) {
            // bannerAdShown is raised when the ad loads, not when an impression is recorded.
            bannerListener.bannerAdShown();
        }
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        Log.i(LOG_TAG, "onAdOpened");
    }
}
