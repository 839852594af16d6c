/*
 * Sets up the Appodeal SDK separately for interstitial, banner and native ads, at most once per
 * type per process, using static flags. Each type's init first runs appodealInit for shared
 * one-time setup. It then takes the app key from AdDataV3 and the consent from EuDetector,
 * initialises that ad type and registers callbacks. Those callbacks only log, except a native
 * click, which is passed to the exit-ad listener. Two static listener slots receive the native
 * click and the closes that screens report through exitAdClosed and moreAppsAdClosed.
 * updateConsent forwards a new consent value only after the shared setup has run.
 */
package com.obletix.ads;

import android.app.Activity;
import android.util.Log;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.Native;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.obletix.dataprotection.EuDetector;

public class AppodealHelper {
    private static final String LOG_TAG = "AppodealHelper";

    /**
     * None of these flags is ever reset. Once a flag is set, later calls skip that init even with
     * a different activity or changed consent.
     */
    private static boolean isAppodeaBannerInitiated = false;
    private static boolean isAppodeaNativeInitiated = false;
    private static boolean isAppodeaFsInitiated = false;
    private static boolean isAppodeaInitiated = false;

    public interface NativeAppodealExitAdListener {
        void nativeAdClicked();
        void nativeAdClosed();
    }

    public interface NativeAppodealMoreAppsdListener {
        void nativeAdClosed();
    }

    /**
     * Each listener type has a single slot. Setting one replaces the previous listener, and null
     * turns relaying off.
     */
    private static NativeAppodealExitAdListener nativeAppodealExitAdListener;
    private static NativeAppodealMoreAppsdListener nativeAppodealMoreAppsdListener;

    /**
     * Runs the one-time init and then requests one interstitial. appodealFsInit turns auto-caching
     * of interstitials off, so this explicit cache call is what asks for the ad.
     */
    public static void appodealFsLoad(Activity activity) {
        appodealFsInit(activity);
        Appodeal.cache(activity, Appodeal.INTERSTITIAL);
    }

    public static void appodealFsInit(final Activity activity) {
        Log.i(LOG_TAG, "appodealFsInit " + isAppodeaFsInitiated);
        appodealInit(activity);
        if (!isAppodeaFsInitiated) {
            // The flag is set before initialize, so a repeated call skips the whole block.
            isAppodeaFsInitiated = true;
            String Appodeal_app_key = AdDataV3.getAppodealAppKey(activity);
            // Auto-caching is turned off before initialize, so the SDK starts without loading
            // interstitials on its own.
            Appodeal.setAutoCache(Appodeal.INTERSTITIAL, false);
            // Consent is read once at the first init; changes made later reach the SDK only
            // through updateConsent.
            boolean hasConsent = EuDetector.hasConsent(activity);
            Appodeal.initialize(activity, Appodeal_app_key, Appodeal.INTERSTITIAL, hasConsent);

            Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                @Override
                public void onInterstitialLoaded(boolean isPrecache) {
                    Log.d("Appodeal", "onInterstitialLoaded");
                }

                @Override
                public void onInterstitialFailedToLoad() {
                    Log.d("Appodeal", "onInterstitialFailedToLoad");
                }

                @Override
                public void onInterstitialShown() {
                    Log.d("Appodeal", "onInterstitialShown");
                }

                @Override
                public void onInterstitialShowFailed() {
                    Log.d("Appodeal", "onInterstitialShowFailed");
                }

                @Override
                public void onInterstitialClicked() {
                    Log.d("Appodeal", "onInterstitialClicked");
                }

                @Override
                public void onInterstitialClosed() {
                    Log.d("Appodeal", "onInterstitialClosed");
                }

                @Override
                public void onInterstitialExpired() {
                    Log.d("Appodeal", "onInterstitialExpired");
                }
            });
        }
    }

    /**
     * Follows the same pattern as appodealFsInit but leaves banner auto-caching unchanged and
     * caches nothing itself.
     */
    public static void appodealBannerInit(final Activity activity) {
        Log.i(LOG_TAG, "appodealBannerInit " + isAppodeaBannerInitiated);
        appodealInit(activity);
        if (!isAppodeaBannerInitiated) {
            isAppodeaBannerInitiated = true;
            String Appodeal_app_key = AdDataV3.getAppodealAppKey(activity);
            boolean hasConsent = EuDetector.hasConsent(activity);
            Log.i(LOG_TAG, "appodealBanner hasConsent " + hasConsent);
            Appodeal.initialize(activity, Appodeal_app_key, Appodeal.BANNER, hasConsent);

            Appodeal.setBannerCallbacks(new BannerCallbacks() {
                @Override
                public void onBannerLoaded(int height, boolean isPrecache) {
                    Log.d("Appodeal", "onBannerLoaded");
                }

                @Override
                public void onBannerFailedToLoad() {
                    Log.d("Appodeal", "onBannerFailedToLoad");
                }

                @Override
                public void onBannerShown() {
                    Log.d("Appodeal", "onBannerShown");
                }

                @Override
                public void onBannerShowFailed() {
                    Log.d("Appodeal", "onBannerShowFailed");
                }

                @Override
                public void onBannerClicked() {
                    Log.d("Appodeal", "onBannerClicked");
                }

                @Override
                public void onBannerExpired() {
                    Log.d("Appodeal", "onBannerExpired");
                }
            });
        }
    }

    public static void appodealNativeInit(final Activity activity) {
        Log.i(LOG_TAG, "appodealNativeInit " + isAppodeaNativeInitiated);
        appodealInit(activity);
        if (!isAppodeaNativeInitiated) {
            isAppodeaNativeInitiated = true;
            String Appodeal_app_key = AdDataV3.getAppodealAppKey(activity);
            // The native ad type is set before initialize, so it is in force from the start.
            Appodeal.setNativeAdType(Native.NativeAdType.Auto);

            boolean hasConsent = EuDetector.hasConsent(activity);
            Appodeal.initialize(activity, Appodeal_app_key, Appodeal.NATIVE, hasConsent);

            Appodeal.setNativeCallbacks(new NativeCallbacks() {
                @Override
                public void onNativeLoaded() {
                    Log.d("Appodeal", "onNativeLoaded");
                }

                @Override
                public void onNativeFailedToLoad() {
                    Log.d("Appodeal", "onNativeFailedToLoad");
                }

                @Override
                public void onNativeShown(NativeAd nativeAd) {
                    Log.d("Appodeal", "onNativeShown");
                }

                @Override
                public void onNativeShowFailed(NativeAd nativeAd) {
                    Log.d("Appodeal", "onNativeShowFailed");
                }

                @Override
                public void onNativeClicked(NativeAd nativeAd) {
                    Log.d("Appodeal", "onNativeClicked");
                    // Only a click is forwarded from these callbacks; a close reaches the listener
                    // through exitAdClosed.
                    if (nativeAppodealExitAdListener != null) {
                        nativeAppodealExitAdListener.nativeAdClicked();
                    }
                }

                @Override
                public void onNativeExpired() {
                    Log.d("Appodeal", "onNativeExpired");
                }
            });

            // Requests one native ad, and only during the first call, because later calls skip
            // this block.
            Appodeal.cache(activity, Appodeal.NATIVE, 1);
        }
    }

    /**
     * Shared setup that every per-type init calls first. It disables the location permission check
     * once, before any initialize call.
     */
    private static void appodealInit(final Activity activity) {
        Log.i(LOG_TAG, "appodealInit " + isAppodeaInitiated);
        if (!isAppodeaInitiated) {
            isAppodeaInitiated = true;
            Appodeal.disableLocationPermissionCheck();
        }
    }

    /**
     * Calls nativeAdClosed on the exit listener if one is set; otherwise does nothing.
     */
    public static void exitAdClosed() {
        if (nativeAppodealExitAdListener != null) {
            nativeAppodealExitAdListener.nativeAdClosed();
        }
    }

    public static void moreAppsAdClosed() {
        if (nativeAppodealMoreAppsdListener != null) {
            nativeAppodealMoreAppsdListener.nativeAdClosed();
        }
    }

    public static void setNativeAppodealExitAdListener(NativeAppodealExitAdListener listener) {
        nativeAppodealExitAdListener = listener;
    }

    public static void setNativeAppodealMoreAppsdListener(NativeAppodealMoreAppsdListener listener) {
        nativeAppodealMoreAppsdListener = listener;
    }


    /**
     * Does nothing until appodealInit has run, so the value is dropped. Any type initialised later
     * reads its consent from EuDetector.hasConsent instead.
     */
    public static void updateConsent(boolean consentValue) {
        if (isAppodeaInitiated) {
            Appodeal.updateConsent(consentValue);
        }
    }
}
