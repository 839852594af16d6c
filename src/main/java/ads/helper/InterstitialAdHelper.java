/*
 * A singleton that tracks one interstitial through adState 0, 1 and 2 and decides when to load it
 * again. checkAdStatus triggers a reload when the ad is not loaded and more than 60 s have passed
 * since the last request. It also reloads when a loaded ad was first seen ready more than 55
 * minutes ago. A reload runs loadAd on the UI thread, then AdConfig's type, then initFsAd, then
 * requestFsAd, and ends in AppodealHelper.cacheInterstitial. The state becomes 2 only when
 * isAdLoaded polls Appodeal, and showFsAd shows the ad only from state 2.
 */
package ads.helper;

import android.app.Activity;
import android.util.Log;

import com.appodeal.ads.Appodeal;

/**
 * Singleton class to manage AppodealInterstitial ad loading, caching,
 * and display. Also tracks ad status.
 */
public class InterstitialAdHelper {
    private static InterstitialAdHelper instance;
    /**
     * Read from AdConfig on each loadAd. Only 99 leads to any Appodeal call.
     */
    private int adType = 0;
    private int loadCounter = 0;
    // 0 = no ad, 1 = requested, 2 = loaded
    private int adState = 0;
    /**
     * Set by isAdLoaded when the state first becomes 2; checkAdStatus measures the 55-minute
     * expiry from it.
     */
    private long loadedTime = 0;
    /**
     * Starts at 0, so the first checkAdStatus sees an elapsed time far above 60 s and loads at
     * once.
     */
    private long requestTime;
    private boolean loading = false;
    private boolean usesFallback;
    private int retryCount;
    private Activity activity;

    /**
     * Private constructor for singleton pattern.
     *
     * @param activity The current Activity context.
     */
    private InterstitialAdHelper(Activity activity) {
        this.activity = activity;
        usesFallback = false;
        requestTime = 0;
        retryCount = 0;
    }

    /**
     * Resets the ad state and the loading flag.
     */
    private void cleanUpFsAd() {
        Log.i("InterstitialAdHelper", "cleanUpFsAd(" + adType + ")");
        adState = 0;
        loading = false;
    }

    /**
     * Returns the singleton instance of InterstitialAdHelper.
     *
     * @param activity The current activity.
     * @return Singleton instance.
     */
    public static InterstitialAdHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new InterstitialAdHelper(activity);
        }
        instance.activity = activity;

        return instance;
    }

    private boolean initFsAd() {
        Log.i("InterstitialAdHelper", "initFsAd()");

        adState = 0;

        // Only type 99 returns true. Any other type returns false, so loadAd clears loading and
        // requests nothing.
        if (adType == 1) {

        } else if (adType == 99) {
            return initAppodealInterstitial();
        }
        return false;
    }

    private void loadAd() {
        Log.i("InterstitialAdHelper", "loadAd");
        loading = true;
        adState = 0;
        // Keeps the SDK calls on the UI thread; Android runs the Runnable at once if the caller is
        // already on it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadCounter = 0;
                adType = AdConfig.getFsType(activity, loadCounter);
                if (initFsAd() == true) {
                    requestFsAd();
                } else {
                    loading = false;
                }
            }
        });
    }

    private void requestFsAd() {
        Log.i("InterstitialAdHelper", "requestFsAd(" + adType + ")");
        // Starts the 60 s window that checkAdStatus uses for an ad that never loaded; loadedTime
        // is cleared until isAdLoaded sees the ad ready.
        requestTime = System.currentTimeMillis();
        loadedTime = 0;
        adState = 1;
        if (adType == 6) {
        } else if (adType == 1) {
            Log.i("InterstitialAdHelper", " adMobInterstitialAd.loadAd");
        } else if (adType == 10) {
        } else if (adType == 99)  {
            AppodealHelper.cacheInterstitial(activity);
        }
    }

    private void showLoadedAd() {
        Log.i("InterstitialAdHelper", "showFsAd02()");

        // The state drops to 0 before showing, so a second call does not show it again. The next
        // checkAdStatus then reloads once 60 s have passed since the last request.
        if (adState == 2) {
            adState = 0;
            if (adType == 6) {
            } else if (adType == 1) {
            } else if (adType == 10) {
            } else if (adType == 99) {
                if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                    Appodeal.show(activity, Appodeal.INTERSTITIAL);
                }
            }
        }
    }

    public void checkAdStatus() {
        Log.i("InterstitialAdHelper", "checkAdStatus()");

        boolean doReset = false;
        if (adState != 2) {
            long currentTime = System.currentTimeMillis();
            long refreshThresholdSeconds = 60;
            // Whole seconds, strictly greater: a request 90 s old resets, while 60999 ms gives 60
            // and does not.
            if (((currentTime - requestTime) / 1000) > refreshThresholdSeconds) {
                doReset = true;
            }
        } else {
            long currentTime = System.currentTimeMillis();
            long refreshThresholdSeconds = 55 * 60; // 55 minutes
            // Loaded: reset 55 minutes after isAdLoaded first found the ad ready.
            if (((currentTime - loadedTime) / 1000) > refreshThresholdSeconds) {
                doReset = true;
            }
        }

        Log.i("InterstitialAdHelper", "checkAdStatus doReset: " + doReset);
        if (doReset == true) {
            retryCount = 0;
            cleanUpFsAd();
            loadAd();
        }
    }

    /**
     * Polls Appodeal to move the state to 2. loadedTime is set only on the first change to 2, so
     * repeated polls do not push the expiry back. When Appodeal reports nothing loaded, the
     * current state is kept.
     */
    public boolean isAdLoaded() {
        Log.i("InterstitialAdHelper", "isAdLoaded->" + adState);

        if (adType == 99) {
            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                if (adState != 2) {
                    loadedTime = System.currentTimeMillis();
                }
                adState = 2;
                Log.i("InterstitialAdHelper", "Appodeal isAdLoaded " + adState);
            }
        }

        return adState == 2;
    }

    public void showFsAd() {
        Log.i("InterstitialAdHelper", "showFsAd()");
        try {
            showLoadedAd();
        } catch (Exception e) {
            Log.e("InterstitialAdHelper", "showFsAd Exception");
            e.printStackTrace();
            // usesFallback is false from the constructor, so after an exception cleanUpFsAd also
            // clears loading.
            adState = 0;

            if (!usesFallback) {
                cleanUpFsAd();
            }
        }
    }

    /**
     * Returns true once the SDK and interstitial callbacks are set up, which lets loadAd go on to
     * requestFsAd.
     */
    private boolean initAppodealInterstitial() {
        AppodealHelper.initFullscreen(activity);
        return true;
    }

}
