// Stand-in for the Appodeal ads SDK (not served here): no network, no real ads.
// initialize() answers onInitializationFinished(null) (no errors) on the main thread. An ad type
// becomes "loaded" when it is cached (cache(), or auto-cache, which is on for every type until
// setAutoCache(type, false)); the onXLoaded callback comes on the main thread. A banner is a grey
// "Ad" strip (BannerView) made visible by show(activity, BANNER_VIEW). Interstitial and rewarded
// ads are a full-screen Dialog over the activity with the word "Ad" and a Close button; closing it
// (button or back) ends the ad. After a show the type is no longer loaded until it is cached again
// (auto-cache re-caches it after the close). Consent updates are only stored.
package com.appodeal.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.regulator.CCPAUserConsent;
import com.appodeal.ads.regulator.GDPRUserConsent;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads here never fail. appKey is ignored, and every requested kind becomes loaded on a later
 * main-thread turn, with isPrecache always false. No onXFailedToLoad callback is ever made. The
 * real SDK fetches ads from its servers and can report failed loads.
 */
public class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;
    public static final int REWARDED_VIDEO = 128;

    private static final String TAG = "Appodeal";
    /** Every banner placement bit: BANNER, BANNER_BOTTOM, BANNER_TOP, BANNER_VIEW, left, right. */
    private static final int ANY_BANNER = BANNER | 8 | 16 | BANNER_VIEW | 1024 | 2048;
    private static final int BANNER_HEIGHT_DP = BannerView.HEIGHT_DP;
    /**
     * Every rewarded close reports this fixed amount and name, followed by
     * onRewardedVideoClosed(true). In the real SDK the reward comes from the app's ad settings,
     * and the close tells whether the video was watched to the end.
     */
    private static final double REWARD_AMOUNT = 1.0;
    private static final String REWARD_NAME = "reward";

    private static boolean initialized;
    private static int initializedTypes;
    /** Ad kinds (INTERSTITIAL, BANNER, REWARDED_VIDEO) whose auto-cache was turned off. */
    private static int autoCacheOff;
    /** Ad kinds that are loaded now. */
    private static int loadedKinds;
    /** Ad kinds with a load under way (its callback is posted). */
    private static int loadingKinds;
    private static BannerCallbacks bannerCallbacks;
    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;
    private static final Map<Context, BannerView> bannerViews = new WeakHashMap<>();
    private static CCPAUserConsent ccpaUserConsent = CCPAUserConsent.Unknown;
    private static GDPRUserConsent gdprUserConsent = GDPRUserConsent.Unknown;

    private Appodeal() {
    }

    public static void initialize(Context context, String appKey, int adTypes,
                                  final ApdInitializationCallback callback) {
        synchronized (Appodeal.class) {
            initialized = true;
            initializedTypes |= adTypes;
        }
        Log.i(TAG, "initialize (stand-in), types " + adTypes);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onInitializationFinished(null);
                }
            }
        });
        for (int kind : kindsOf(adTypes)) {
            if ((autoCacheOff & kind) == 0) {
                load(kind);
            }
        }
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
        synchronized (Appodeal.class) {
            for (int kind : kindsOf(adTypes)) {
                if (autoCache) {
                    autoCacheOff &= ~kind;
                } else {
                    autoCacheOff |= kind;
                }
            }
        }
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static void cache(Activity activity, int adTypes) {
        if (!initialized) {
            Log.w(TAG, "cache before initialize: ignored");
            return;
        }
        for (int kind : kindsOf(adTypes)) {
            load(kind);
        }
    }

    public static boolean isLoaded(int adTypes) {
        synchronized (Appodeal.class) {
            for (int kind : kindsOf(adTypes)) {
                if ((loadedKinds & kind) != 0) {
                    return true;
                }
            }
            return false;
        }
    }

    public static BannerView getBannerView(Context context) {
        synchronized (bannerViews) {
            BannerView view = bannerViews.get(context);
            if (view == null) {
                view = new BannerView(context);
                bannerViews.put(context, view);
            }
            return view;
        }
    }

    public static boolean show(final Activity activity, final int adTypes) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    show(activity, adTypes);
                }
            });
            return true;
        }
        // Every banner placement, BANNER_TOP and BANNER_BOTTOM included, only makes this
        // activity's BannerView visible. So nothing appears unless the app has put
        // getBannerView(activity) into its layout. The real SDK attaches a top or bottom banner to
        // the activity by itself.
        if ((adTypes & ANY_BANNER) != 0) {
            return showBanner(activity);
        }
        if ((adTypes & INTERSTITIAL) != 0) {
            return showFullScreen(activity, INTERSTITIAL);
        }
        if ((adTypes & REWARDED_VIDEO) != 0) {
            return showFullScreen(activity, REWARDED_VIDEO);
        }
        return false;
    }

    public static void hide(final Activity activity, final int adTypes) {
        if ((adTypes & ANY_BANNER) == 0) {
            return;
        }
        final BannerView view;
        synchronized (bannerViews) {
            view = bannerViews.get(activity);
        }
        if (view == null) {
            return;
        }
        view.showRequested = false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setVisibility(View.GONE);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    public static void updateCCPAUserConsent(CCPAUserConsent consent) {
        ccpaUserConsent = consent;
    }

    public static void updateGDPRUserConsent(GDPRUserConsent consent) {
        gdprUserConsent = consent;
    }

    // ---- stand-in internals ----

    private static int[] kindsOf(int adTypes) {
        ArrayList<Integer> kinds = new ArrayList<>();
        if ((adTypes & INTERSTITIAL) != 0) {
            kinds.add(INTERSTITIAL);
        }
        if ((adTypes & ANY_BANNER) != 0) {
            kinds.add(BANNER);
        }
        if ((adTypes & REWARDED_VIDEO) != 0) {
            kinds.add(REWARDED_VIDEO);
        }
        int[] result = new int[kinds.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = kinds.get(i);
        }
        return result;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Back to the state before initialize (for tests placed in this package). */
    static synchronized void reset() {
        initialized = false;
        initializedTypes = 0;
        autoCacheOff = 0;
        loadedKinds = 0;
        loadingKinds = 0;
        bannerCallbacks = null;
        interstitialCallbacks = null;
        rewardedVideoCallbacks = null;
        synchronized (bannerViews) {
            bannerViews.clear();
        }
        ccpaUserConsent = CCPAUserConsent.Unknown;
        gdprUserConsent = GDPRUserConsent.Unknown;
    }

    /** Marks the kind loaded and calls its onXLoaded, both on the main thread. */
    private static void load(final int kind) {
        synchronized (Appodeal.class) {
            if (((loadedKinds | loadingKinds) & kind) != 0) {
                return;
            }
            loadingKinds |= kind;
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (Appodeal.class) {
                    loadingKinds &= ~kind;
                    loadedKinds |= kind;
                }
                if (kind == INTERSTITIAL) {
                    InterstitialCallbacks callbacks = interstitialCallbacks;
                    if (callbacks != null) {
                        callbacks.onInterstitialLoaded(false);
                    }
                } else if (kind == REWARDED_VIDEO) {
                    RewardedVideoCallbacks callbacks = rewardedVideoCallbacks;
                    if (callbacks != null) {
                        callbacks.onRewardedVideoLoaded(false);
                    }
                } else if (kind == BANNER) {
                    BannerCallbacks callbacks = bannerCallbacks;
                    if (callbacks != null) {
                        callbacks.onBannerLoaded(BANNER_HEIGHT_DP, false);
                    }
                    ArrayList<BannerView> waiting = new ArrayList<>();
                    synchronized (bannerViews) {
                        for (BannerView view : bannerViews.values()) {
                            if (view.showRequested && view.getVisibility() != View.VISIBLE) {
                                waiting.add(view);
                            }
                        }
                    }
                    for (BannerView view : waiting) {
                        displayBanner(view);
                    }
                }
            }
        });
    }

    private static boolean showBanner(Activity activity) {
        BannerView view = getBannerView(activity);
        view.showRequested = true;
        if (isLoaded(BANNER)) {
            displayBanner(view);
        } else if (initialized && (autoCacheOff & BANNER) == 0) {
            // Shown as soon as the load completes.
            load(BANNER);
        }
        return true;
    }

    private static void displayBanner(BannerView view) {
        view.setVisibility(View.VISIBLE);
        BannerCallbacks callbacks = bannerCallbacks;
        if (callbacks != null) {
            callbacks.onBannerShown();
        }
    }

    private static boolean showFullScreen(Activity activity, final int kind) {
        boolean loaded;
        synchronized (Appodeal.class) {
            loaded = (loadedKinds & kind) != 0;
            if (loaded && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                loadedKinds &= ~kind;
            } else {
                loaded = false;
            }
        }
        if (!loaded) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (kind == INTERSTITIAL) {
                        InterstitialCallbacks callbacks = interstitialCallbacks;
                        if (callbacks != null) {
                            callbacks.onInterstitialShowFailed();
                        }
                    } else {
                        RewardedVideoCallbacks callbacks = rewardedVideoCallbacks;
                        if (callbacks != null) {
                            callbacks.onRewardedVideoShowFailed();
                        }
                    }
                }
            });
            return false;
        }

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.DKGRAY);
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(48);
        label.setGravity(Gravity.CENTER);
        root.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (kind == INTERSTITIAL) {
                    InterstitialCallbacks callbacks = interstitialCallbacks;
                    if (callbacks != null) {
                        callbacks.onInterstitialClosed();
                    }
                } else {
                    RewardedVideoCallbacks callbacks = rewardedVideoCallbacks;
                    if (callbacks != null) {
                        callbacks.onRewardedVideoFinished(REWARD_AMOUNT, REWARD_NAME);
                        callbacks.onRewardedVideoClosed(true);
                    }
                }
                if ((autoCacheOff & kind) == 0) {
                    load(kind);
                }
            }
        });
        dialog.show();
        // Called here, on the main thread, so that "shown" always comes before "closed".
        if (kind == INTERSTITIAL) {
            InterstitialCallbacks callbacks = interstitialCallbacks;
            if (callbacks != null) {
                callbacks.onInterstitialShown();
            }
        } else {
            RewardedVideoCallbacks callbacks = rewardedVideoCallbacks;
            if (callbacks != null) {
                callbacks.onRewardedVideoShown();
            }
        }
        return true;
    }
}
