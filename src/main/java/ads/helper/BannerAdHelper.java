package ads.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import app.media.DisplayUtils;
import app.media.Preferences;
import app.consent.ConsentUtils;

import ads.AdAvailability;
import billing.EntitlementStore;
import res.ViewIds;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerView;

/**
 * Manages Appodeal banner display and lifecycle for a given Activity.
 * Initializes and cleans up ads depending on consent and ad availability.
 */
public class BannerAdHelper {
    /**
     * Static, so the largest seen banner height is shared by every helper and survives Activity
     * recreation until refreshBanner resets it.
     */
    private static int maxBannerHeight;
    private Activity activity;
    private int loadAttempts = 0;
    // 99 = Appodeal, -2 = no ads
    private int bannerType = 0;
    private boolean backFillPending = false;
    private boolean adLoaded = false;
    private boolean adsEnabled = false;

    private LinearLayout container;
    private BannerView bannerView;
    private boolean bannerAvailable;
    private boolean bannerInitCalled;


    public BannerAdHelper(Activity activity) {
        this.activity = activity;
        bannerInitCalled = false;
        bannerAvailable = AdAvailability.isAdAvailable(activity);

        container = activity.findViewById(ViewIds.bannerContainer);
        if (bannerAvailable) {
            addLayoutListener();
        }
        updateAdsEnabled(activity);
        if (adsEnabled) {
            initBannerAd(true);
        }
    }

    private void checkForRestart() {
        Log.i("BannerAdHelper", "checkForRestart nextBackFillIsNull " + backFillPending);
        Log.i("BannerAdHelper", "checkForRestart adLoaded " + adLoaded);
        if ((backFillPending == true) && (adLoaded == false)) {
            backFillPending = false;
            cleanUpBannerAd();
            initBannerAd(true);
        }
    }


    /**
     * Once enabled, ads stay enabled for this helper's lifetime. Without consent they are enabled
     * only after a nonzero non-consent count.
     */
    private void updateAdsEnabled(Context context) {
        if (adsEnabled == false) {
            if (ConsentUtils.isConsentGiven(context)) {
                adsEnabled = true;
            } else {
                int nonConsentCount = Preferences.getNonConsentCount(context);
                if (nonConsentCount == 0) {
                    adsEnabled = false;
                } else {
                    adsEnabled = true;
                }
            }
        }
    }

    /**
     * Dynamically adjusts the container's minimum height based on max banner size.
     */
    private void adjustContainerHeight() {
        // The minimum height only grows, capped at 100dp; for example a 150dp banner leaves the
        // container at 100dp.
        int minimumHeight = container.getMinimumHeight();
        int maxHeight = maxBannerHeight;
        if (minimumHeight < maxHeight) {
            int height100Dp = DisplayUtils.dpToPx(activity, 100);
            if (maxHeight > height100Dp) {
                maxHeight = height100Dp;
            }
            container.setMinimumHeight(maxHeight);
        }
    }

    /**
     * Initializes Appodeal ad display.
     */
    private void initAppodealAds() {
        Log.i("BannerAdHelper", "initAppoDealAds()");
        AppodealHelper.initBanner(activity);
    }

    /**
     * Fetches the ad type from configuration and initiates the correct ad display based on type.
     *
     * @param first If true, the fallback mechanism is reset.
     */
    private void initBannerAd(boolean first) {
        bannerInitCalled = true;
        bannerAvailable = AdAvailability.isAdAvailable(activity);
        adLoaded = false;
        if (bannerAvailable) {
            // cleanUpBannerAd removes the height listener: a restart or refresh adds it back.
            addLayoutListener();
        }

        // Passing true restarts from attempt zero; with false the previous bannerType is reused.
        if (first == true) {
            backFillPending = false;
            loadAttempts = 0;
            if (bannerAvailable) {
                bannerType = AdConfig.getBannerType(activity, loadAttempts);
            } else {
                bannerType = -2;
            }
        }

        Log.i("BannerAdHelper", "initBannerAd:" + bannerType);
        if (bannerType == 99) {
            initAppodealAds();
        } else if (bannerType == -2) {
            // With no ads the reserved space is dropped and the outer ad container is hidden if
            // the layout has one.
            container.setMinimumHeight(0);
            View adContainer = activity.findViewById(ViewIds.adContainer);
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Adds a listener to track layout changes and adjust banner size dynamically.
     */
    private void addLayoutListener() {
        adjustContainerHeight();
        container.addOnLayoutChangeListener(layoutListener);
    }

    /**
     * Listener for layout change events on the banner container.
     * Adjusts the container's height to match the banner height when needed.
     */
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int newAdHeight = view.getHeight();

            // Tracks the tallest height seen, so a briefly shorter layout does not shrink the
            // reserved space.
            if (newAdHeight > maxBannerHeight) {
                maxBannerHeight = newAdHeight;
            }
            adjustContainerHeight();
        }
    };

    /**
     * Shows the banner ad using Appodeal's method.
     */
    private void showBannerView() {
        bannerView = Appodeal.getBannerView(activity);
        // Clears any earlier view before adding, so repeated resumes leave at most one banner in
        // the container.
        container.removeAllViews();
        container.addView(bannerView);
        Appodeal.show(activity, Appodeal.BANNER_VIEW);
    }

    /**
     * Takes the banner ad away once the user has the entitlement.
     */
    public void refreshBanner() {
        if (EntitlementStore.isEntitled(activity)) {
            if (bannerType == 99) {
                Appodeal.hide(activity, Appodeal.BANNER);
            }
            // This also removes the layout listener; initBannerAd adds it back while ads show.
            cleanUpBannerAd();
            maxBannerHeight = 0;
            initBannerAd(true);
        }
    }


    public void cleanUpBannerAd() {
        Log.i("BannerAdHelper", "cleanUpBannerAd()");
        try {
            // Runs before the null check below, so a null container throws here and is caught and
            // printed.
            container.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (container != null) {
                container.removeOnLayoutChangeListener(layoutListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called when the parent Activity is paused.
     * Hides the Appodeal banner if applicable.
     */
    public void onPause() {
        Log.i("BannerAdHelper", "onPause()");
        if (adsEnabled && bannerAvailable) {
            if (bannerType == 99) {
                Appodeal.hide(activity, Appodeal.BANNER);
            }
        }

    }

    /**
     * Called when the parent Activity is resumed.
     * Ensures the ad is correctly initialized and displayed again.
     */
    public void onResume() {
        Log.i("BannerAdHelper", "onResume()");
        updateAdsEnabled(activity);

        if (adsEnabled) {
            // Covers helpers built before consent, whose constructor skipped initialization.
            if (bannerInitCalled == false) {
                initBannerAd(true);
            }

            if (bannerAvailable) {
                if (bannerType == 99) {
                    showBannerView();
                }
            }
            checkForRestart();
        }
    }

}
