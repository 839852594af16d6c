// Stand-in for the Appodeal ads SDK (not served here): banner event callbacks.
package com.appodeal.ads;

public interface BannerCallbacks {
    /** @param height banner height in dp */
    void onBannerLoaded(int height, boolean isPrecache);

    void onBannerFailedToLoad();

    void onBannerShown();

    void onBannerShowFailed();

    void onBannerClicked();

    void onBannerExpired();
}
