/*
 * Sets up the Appodeal SDK behind static methods that share process-wide flags. init runs the SDK
 * setup once. initBanner, initFullscreen and initRewarded each call init first and then register
 * their own callback set once. When an interstitial closes or fails to show, control goes to
 * AdManager.launchStoredIntentForAd. A finished rewarded video is passed to the single
 * RewardedListener set through setRewardedListener. Consent is pushed into the SDK during init and
 * again on each later updateConsent call.
 */
package ads.helper;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;
import com.appodeal.ads.regulator.CCPAUserConsent;
import com.appodeal.ads.regulator.GDPRUserConsent;

import app.consent.ConsentUtils;
import ui.AdManager;

import java.util.List;

public abstract class AppodealHelper {
    /**
     * Set true before Appodeal.initialize is called, so the setup in init runs at most once per
     * process; updateConsent does nothing while this is false.
     */
    private static boolean initialized = false;
    private static boolean rewardedInitialized = false;
    private static boolean fsInitialized = false;
    private static boolean bannerInitialized = false;
    /**
     * Holds only one listener, and setRewardedListener replaces any earlier one. It is read when a
     * video finishes, so it may be set before or after initRewarded.
     */
    private static RewardedListener rewardedListener;

    public static void initBanner(Activity activity) {
        Log.i("AppodealHelper", "appodealBannerInit " + bannerInitialized);
        // init comes first so the SDK is set up before any callbacks are registered; on later
        // calls it only logs and returns.
        init(activity);
        if (!bannerInitialized) {
            // The flag is set before registering, so repeated calls, such as one per banner
            // screen, register the banner callbacks only once.
            bannerInitialized = true;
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

    public static void initFullscreen(Activity activity) {
        Log.i("AppodealHelper", "appodealFsInit " + fsInitialized);
        init(activity);
        if (!fsInitialized) {
            fsInitialized = true;
            // Both the close and the show-failure callbacks call launchStoredIntentForAd, so the
            // stored intent is launched whether or not the interstitial was displayed.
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
                public void onInterstitialClosed() {
                    Log.d("Appodeal", "onInterstitialClosed");
                    AdManager.launchStoredIntentForAd();
                }

                @Override
                public void onInterstitialShowFailed() {
                    Log.d("Appodeal", "onInterstitialShowFailed");
                    AdManager.launchStoredIntentForAd();
                }

                @Override
                public void onInterstitialClicked() {
                    Log.d("Appodeal", "onInterstitialClicked");
                }

                @Override
                public void onInterstitialExpired() {
                    Log.d("Appodeal", "onInterstitialExpired");
                }
            });
        }
    }


    /**
     * Makes sure the SDK and interstitial callbacks are ready, then requests a load. Auto-caching
     * is turned off in init, so an interstitial is loaded only when this is called.
     */
    public static void cacheInterstitial(Activity activity) {
        initFullscreen(activity);
        Appodeal.cache(activity, Appodeal.INTERSTITIAL);
    }


    private static void init(Activity activity) {
        Log.i("AppodealHelper", "appodealInit " + initialized);
        if (!initialized) {
            initialized = true;
            String appKey = AdConfig.getAppKey(activity);
            // Auto-caching is off for rewarded and interstitial ads, so those loads happen only
            // through cacheInterstitial and initRewarded. Banners keep the SDK default.
            Appodeal.setAutoCache(Appodeal.REWARDED_VIDEO, false);
            Appodeal.setAutoCache(Appodeal.INTERSTITIAL, false);
            // A bitmask, so a single initialize call covers all three ad types.
            int adTypes = Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO | Appodeal.BANNER;
            Appodeal.initialize(activity, appKey, adTypes, new ApdInitializationCallback() {
                @Override
                public void onInitializationFinished(@Nullable List<ApdInitializationError> errors) {
                    Log.i("AppodealHelper", "onInitializationFinished ");
                }
            });
            // This runs after initialized is set, so the guard in updateConsent lets the consent
            // through; a call made before init would have been dropped.
            boolean isConsentGiven = ConsentUtils.isConsentGiven(activity);
            updateConsent(isConsentGiven);
        }
    }

    public static void initRewarded(Activity activity) {
        Log.i("AppodealHelper", "appodealRewardedInit " + rewardedInitialized);
        init(activity);
        // The callbacks are registered only on the first call, but the cache request below runs on
        // every call.
        if (!rewardedInitialized) {
            rewardedInitialized = true;

            Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                @Override
                public void onRewardedVideoLoaded(boolean isPrecache) {
                    Log.d("Appodeal", "onRewardedVideoLoaded");
                }

                @Override
                public void onRewardedVideoFailedToLoad() {
                    Log.d("Appodeal", "onRewardedVideoFailedToLoad");
                }

                @Override
                public void onRewardedVideoShown() {
                    Log.d("Appodeal", "onRewardedVideoShown");
                }

                @Override
                public void onRewardedVideoShowFailed() {
                    Log.d("Appodeal", "onRewardedVideoShowFailed");
                }

                @Override
                public void onRewardedVideoFinished(double amount, String name) {
                    Log.d("Appodeal", "onRewardedVideoFinished");
                    // With no listener set, a finished video grants nothing and the reward is
                    // lost.
                    if (rewardedListener != null) {
                        rewardedListener.onRewarded();
                    }

                }

                @Override
                public void onRewardedVideoClosed(boolean finished) {
                    Log.d("Appodeal", "onRewardedVideoClosed");
                }

                @Override
                public void onRewardedVideoExpired() {
                    Log.d("Appodeal", "onRewardedVideoExpired");
                }

                @Override
                public void onRewardedVideoClicked() {
                    Log.d("Appodeal", "onRewardedVideoClicked");
                }
            });
        }
        // Sits outside the once-only block, so each initRewarded call asks Appodeal to load a
        // rewarded video.
        Appodeal.cache(activity, Appodeal.REWARDED_VIDEO);

    }

    /**
     * Maps one boolean onto both regulations: true gives CCPA OptIn and GDPR Personalized, false
     * gives OptOut and NonPersonalized. Calls made before init are dropped rather than stored;
     * init reads the consent itself.
     */
    public static void updateConsent(boolean canPersonalise) {
        Log.i("AppodealHelper", "updateConsent " + canPersonalise);
        if (initialized) {
            if (canPersonalise) {
                Appodeal.updateCCPAUserConsent(CCPAUserConsent.OptIn);
                Appodeal.updateGDPRUserConsent(GDPRUserConsent.Personalized);
            } else {
                Appodeal.updateCCPAUserConsent(CCPAUserConsent.OptOut);
                Appodeal.updateGDPRUserConsent(GDPRUserConsent.NonPersonalized);
            }
        }
    }

    public static void setRewardedListener(RewardedListener rewardedListener) {
        AppodealHelper.rewardedListener = rewardedListener;
    }

    public interface RewardedListener {
        void onRewarded();
    }
}
