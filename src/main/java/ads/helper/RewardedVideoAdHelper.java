package ads.helper;

import android.app.Activity;
import android.util.Log;

import com.appodeal.ads.Appodeal;

/**
 * Singleton class to manage AppodealRewarded reward ad loading and show.
 */
public class RewardedVideoAdHelper {
    private static RewardedVideoAdHelper instance;
    private Activity activity;

    private boolean appodealEnabled;

    /**
     * Constructor for RewardedVideoAdHelper.
     *
     * @param activity The activity context from which to initialize ads.
     */
    private RewardedVideoAdHelper(Activity activity) {
        this.activity = activity;
        // Stays false until initRewardedAd, so isAdLoaded reports false before that call even if
        // the SDK has a video ready.
        appodealEnabled = false;
    }

    /**
     * Returns the singleton instance of RewardedVideoAdHelper.
     *
     * @param activity The activity used for initialization.
     * @return A shared instance of RewardedVideoAdHelper.
     */
    public static RewardedVideoAdHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new RewardedVideoAdHelper(activity);
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * Displays a loaded Appodeal Rewarded Video ad.
     */
    private void showLoadedAd() {
        Log.i("RewardedVideoAdHelper", "showFsAd02()");
        // Does nothing if no video is loaded; the caller is not told.
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(activity, Appodeal.REWARDED_VIDEO);
        }

    }

    /**
     * Enables and initializes the Appodeal rewarded video ad.
     *
     * @return Always true.
     */
    public boolean initRewardedAd() {
        // Each call caches another rewarded video through AppodealHelper.initRewarded.
        Log.i("RewardedVideoAdHelper", "initFsAd()");
        appodealEnabled = true;
        Log.i("RewardedVideoAdHelper", "appodealEnabled " + appodealEnabled);
        return initAppodealRewarded();

    }

    /**
     * Checks if a reward ad is currently loaded and ready to display.
     *
     * @return True if an ad is loaded.
     */
    public boolean isAdLoaded() {
        boolean isAdLoaded = false;

        if (appodealEnabled == true) {
            isAdLoaded = Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
            Log.i("RewardedVideoAdHelper", "isAdLoaded->" + isAdLoaded);
        }

        return isAdLoaded;
    }

    /**
     * Attempts to show the rewarded video ad.
     */
    public void showAd() {
        Log.i("RewardedVideoAdHelper", "showFsAd()");

        try {
            showLoadedAd();
        } catch (Exception e) {
            Log.e("RewardedVideoAdHelper", "showFsAd Exception");
            e.printStackTrace();
        }
    }

    /**
     * Initializes the Appodeal rewarded video ad and registers its callbacks.
     *
     * @return Always true.
     */
    private boolean initAppodealRewarded() {
        AppodealHelper.initRewarded(activity);
        return true;
    }
}
