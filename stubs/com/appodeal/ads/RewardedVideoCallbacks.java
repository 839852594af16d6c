// Stand-in for the Appodeal ads SDK (not served here): rewarded video event callbacks.
package com.appodeal.ads;

public interface RewardedVideoCallbacks {
    void onRewardedVideoLoaded(boolean isPrecache);

    void onRewardedVideoFailedToLoad();

    void onRewardedVideoShown();

    void onRewardedVideoShowFailed();

    /** The user earned the reward: amount and currency name of the reward. */
    void onRewardedVideoFinished(double amount, String name);

    /** @param finished true when the video was watched to the end */
    void onRewardedVideoClosed(boolean finished);

    void onRewardedVideoExpired();

    void onRewardedVideoClicked();
}
