/*
 * A process-wide singleton that routes fullscreen ad calls to the interstitial or rewarded helper
 * by adType, and records what a reward unlocks. The constructor sets adType to 1, which selects
 * the rewarded branch in every method. A reward flows from AppodealHelper's finished-video
 * callback, through the listener registered here, into onRewardEarned. onRewardEarned sets
 * rewardEarned and stores a timestamp chosen by rewardAction. showAd clears the flag first, so
 * callers read isRewardEarned afterwards.
 */
package ads.helper;

import android.app.Activity;
import android.util.Log;

import app.media.Preferences;
import pc.CollageHelper;

/**
 * Singleton that manages fullscreen and rewarded ad display
 * (AppodealInterstitial or AppodealRewarded).
 */
public class FullScreenAdSwitcher {
    /**
     * Replaced on every getInstance call. The reward listener reads it through
     * FullScreenAdSwitcher.this.activity when a reward arrives, so the reward is recorded against
     * the latest Activity.
     */
    private Activity activity;
    // 0 = interstitial, otherwise rewarded video
    private int adType = 0;
    private boolean rewardEarned = false;
    private AppodealHelper.RewardedListener rewardListener;

    /**
     * Set by the caller before showing an ad; it decides which timestamp onRewardEarned writes.
     * With none, only the flag is set.
     */
    private RewardAction rewardAction = RewardAction.none;

    private static FullScreenAdSwitcher instance;

    public enum RewardAction {
        none, collage, support
    }


    /**
     * One instance for the life of the process; ads are shown over the Activity passed last.
     */
    public static FullScreenAdSwitcher getInstance(Activity activity) {
        if (instance == null) {
            instance = new FullScreenAdSwitcher(activity);
        }
        instance.activity = activity;
        Log.i("FullScreenAdSwitcher", "getAdHelper " + instance.adType);
        return instance;
    }

    private FullScreenAdSwitcher(Activity activity) {
        this.activity = activity;
        rewardEarned = false;
        // Any value other than 0 sends initAds, isAdLoaded and showAd to RewardedVideoAdHelper.
        adType = 1;
        // A new instance has no listener yet, so this always builds one and registers it with
        // AppodealHelper.
        if (rewardListener == null) {
            rewardListener = new AppodealHelper.RewardedListener() {
                @Override
                public void onRewarded() {
                    Log.i("FullScreenAdSwitcher", "onRewardedVideoFinished()");
                    onRewardEarned(FullScreenAdSwitcher.this.activity);
                }
            };
            AppodealHelper.setRewardedListener(rewardListener);
        }

    }

    public void initAds() {

        if (adType == 0) {
            InterstitialAdHelper.getInstance(activity).checkAdStatus();
        } else {
            RewardedVideoAdHelper.getInstance(activity).initRewardedAd();
        }
    }

    public boolean isAdLoaded() {
        if (adType == 0) {
            return InterstitialAdHelper.getInstance(activity).isAdLoaded();
        }
        return RewardedVideoAdHelper.getInstance(activity).isAdLoaded();
    }

    public void showAd() {

        // Cleared so that a reward from an earlier show is not counted for this one.
        rewardEarned = false;

        Log.i("FullScreenAdSwitcher", "showFsAd()");

        if (adType == 0) {
            InterstitialAdHelper.getInstance(activity).showFsAd();
            // The interstitial branch grants the reward right after the show call, with no
            // completion callback.
            onRewardEarned(activity);

        } else {
            // On the rewarded branch the reward arrives later, through the registered listener,
            // only if Appodeal reports that the video finished.
            RewardedVideoAdHelper.getInstance(activity).showAd();
        }
    }

    public void onRewardEarned(Activity activity) {
        rewardEarned = true;
        if (rewardAction == RewardAction.collage) {
            CollageHelper.recordPromptTime(activity);
        } else if (rewardAction == RewardAction.support) {
            Preferences.setSupportRewardTime(activity, System.currentTimeMillis());
        }
    }

    public boolean isRewardEarned() {
        return rewardEarned;
    }

    public void setRewardEarned(boolean rewardEarned) {
        this.rewardEarned = rewardEarned;
    }

    public void setRewardAction(RewardAction rewardAction) {
        this.rewardAction = rewardAction;
    }

}
