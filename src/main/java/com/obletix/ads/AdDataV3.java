/*
 * Picks ad-network codes, starts Google Mobile Ads and paces full-screen ads. getAdData and
 * getFSAdData read FireRemoteConfig and AppVersion to choose a code. checkInterstitialAdStatus
 * lets a full-screen ad go ahead only once the combine-screen counter held by SettingsHelper
 * reaches 2 and more than 15 minutes have passed since the last shown ad. It then asks
 * InterstitialAdHelper to check its ad and raises timeToShowFsAd. showFsAdWithDelay and
 * goToInterstitialAdActivity show an ad only in the free version and only when one is loaded. Only
 * showFsAdWithDelay clears timeToShowFsAd, resets the counter and stamps the shown time.
 */
package com.obletix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.obletix.firebase.FireRemoteConfig;
import com.obletix.help.SettingsHelper;
import com.obletix.imagecombinersource.AppVersion;

import java.util.Arrays;
import java.util.List;

public class AdDataV3 {

    private static final String LOG_TAG = "AdDataV3";

    /**
     * Set to true by checkInterstitialAdStatus; cleared only when showFsAdWithDelay shows an ad.
     */
    public static boolean timeToShowFsAd = false;

    public static final long fsAdsTimeOut = 60;
    public static final long fsAdsExpire = 3300;
    /**
     * The counter is compared with >=, so a counter of 2 or more lets the time check run.
     */
    public static final int fsAdsScreenFrequency = 2;
    /**
     * 15 * 60 * 1000 = 900000 ms. The elapsed time must be strictly greater than this value.
     */
    public static final long fsAdsMinTimePassed = 15 * 60 * 1000; // mili seconds

    public static interface ZomboBannerAdListener {
        public void bannerAdShown();

        public void bannerAdFailed();
    }

    public static interface ZomboNativeAdListener {
        public void nativeAdLoaded();

        public void nativeAdFailed();

        public void nativeAdClicked();
    }



    /**
     * The test-device configuration in admobInit is applied only while this is true.
     */
    private static boolean testAdmob = false;

    private static final String AdMob_appId_IC = "YOUR_ADMOB_APP_ID";
    private static final String AdMob_bannerId_IC = "YOUR_ADMOB_BANNER_UNIT_ID";
    private static final String AdMobFS_adUnit_IC = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";

    // Show more apps
    private static final String AdMob_native_moreApps_Real_IC = "YOUR_ADMOB_NATIVE_UNIT_ID";

    private static final String Appodeal_app_key_IC = "YOUR_APPODEAL_APP_KEY";

    // Ad data: 0 = no ads, 99 = Appodeal ads
    public static final int AdData_appodeal = 99;


    /**
     * Starts at 0 and becomes 99 when remote config enables Appodeal. The Amazon check runs last,
     * so it forces 0 even when Appodeal is enabled.
     */
    public static int getAdData(Context context, int adBackfillLevel) {
        int adData = 0;
        if (FireRemoteConfig.isAppodealEnabled(context)) {
            adData = AdData_appodeal;
        }
        if (AppVersion.isAmazonversion(context)) {
            adData = 0;
        }
        return adData;
    }

    /**
     * Returns 1 unless remote config enables Appodeal, in which case it returns 99. Unlike
     * getAdData, this method has no Amazon override.
     */
    public static int getFSAdData(Context context, int level) {
        int adData = 1;
        if (FireRemoteConfig.isAppodealEnabled(context)) {
            adData = AdData_appodeal;
        }
        return adData;
    }

    /**
     * This getter and the other ID getters return a fixed constant; their Context argument does
     * not affect the result.
     */
    public static String getAdmobMoreAppsRealID(Context context) {
        return AdMob_native_moreApps_Real_IC;
    }

    public static String getAdmobBannerID(Context context) {
        return AdMob_bannerId_IC;
    }

    public static String getAppodealAppKey(Context context) {
        return Appodeal_app_key_IC;
    }

    /**
     * A process-wide guard, so MobileAds.initialize runs at most once.
     */
    private static boolean isAdmobInitiated = false;

    /**
     * The flag is set before initialize starts, so a second call made while the asynchronous setup
     * is still running also returns at once. The completion callback only writes a log line.
     */
    public static void admobInit(Context context) {
        Log.i("admobInit", "isAdmobInitiated: " + isAdmobInitiated);
        if (!isAdmobInitiated) {
            isAdmobInitiated = true;
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.i("admobInit", "onInitializationComplete");
                }
            });

            if (testAdmob) {
                List<String> testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID");
                RequestConfiguration configuration =
                        new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);
            }
        }
    }

    /**
     * The actual show is posted from a new thread to the UI thread, so this method returns true
     * before the ad appears. On the UI thread it resets the screen counter to 0, shows the ad,
     * clears timeToShowFsAd and stores the show time, which restarts both pacing checks in
     * checkInterstitialAdStatus. The catch covers only posting the Runnable; errors inside it are
     * not caught here.
     */
    public static boolean showFsAdWithDelay(final Activity activity) {
        boolean showingScheduledAd = false;
        if (AppVersion.isFreeVersion(activity)) {
            final InterstitialAdHelper interstitialAdHelper = InterstitialAdHelper.getAdHelper(activity);
            if (interstitialAdHelper.isAdLoaded()) {
                new Thread() {
                    public void run() {
                        try {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SettingsHelper.setCombineScreenCounter(0, activity);
                                    interstitialAdHelper.showAd();
                                    timeToShowFsAd = false;
                                    SettingsHelper.setfsAdShownTime(System.currentTimeMillis(), activity);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                showingScheduledAd = true;
                Log.i(LOG_TAG, "showFsAdWithDelay true");
            }
        }

        if (!showingScheduledAd) {
            Log.i(LOG_TAG, "showFsAdWithDelay false");
        }

        return showingScheduledAd;
    }

    /**
     * Worked example with the counter at 2: if the last ad was 10 minutes ago, 600000 is not above
     * 900000, so it only logs. At 16 minutes, 960000 is above 900000, so checkAdStatus runs and
     * timeToShowFsAd becomes true. The flag stays true until showFsAdWithDelay shows an ad.
     */
    public static void checkInterstitialAdStatus(Activity activity) {
        if (AppVersion.isFreeVersion(activity)) {
            int tenorViewCounter = SettingsHelper.getCombineScreenCounter(activity);
            Log.i(LOG_TAG, "tenorViewCounter: " + tenorViewCounter);
            if (tenorViewCounter >= fsAdsScreenFrequency) {
                long currentTimeMillis = System.currentTimeMillis();
                long lastAdShownTime = SettingsHelper.getfsAdShownTime(activity);
                long timeDiff = currentTimeMillis - lastAdShownTime;
                if (timeDiff > AdDataV3.fsAdsMinTimePassed) {
                    InterstitialAdHelper interstitialAdHelper = InterstitialAdHelper.getAdHelper(activity);
                    interstitialAdHelper.checkAdStatus();
                    timeToShowFsAd = true;
                    Log.i(LOG_TAG, "interstitialAdHelper.checkAdStatus()");
                } else {
                    Log.i(LOG_TAG, "timeDiff to small for FS ad");
                }
            }
        }
    }

    /**
     * Sets the static doInterstitialAd flag before starting InterstitialLaunchActivity, so the new
     * activity finds it already set. This path does not reset the counter or the shown time
     * itself.
     */
    public static boolean goToInterstitialAdActivity(Activity activity) {
        boolean showingScheduledAd = false;
        if (AppVersion.isFreeVersion(activity)) {
            InterstitialAdHelper interstitialAdHelper = InterstitialAdHelper.getAdHelper(activity);
            if (interstitialAdHelper.isAdLoaded()) {
                InterstitialLaunchActivity.doInterstitialAd = true;
                activity.startActivity(new Intent(activity, InterstitialLaunchActivity.class));
                showingScheduledAd = true;
            }
        }
        return showingScheduledAd;
    }


    public static String getAdmobIntestitialID(Context context) {
        return AdMobFS_adUnit_IC;
    }


}
