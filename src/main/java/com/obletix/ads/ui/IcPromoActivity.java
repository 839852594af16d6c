/*
 * Shows a promo screen with three priced tiers and a restore-all option. When launched with the
 * isAd extra, it also acts as a timed ad that cannot be closed until a ten-second countdown ends.
 * onCreate reads the extras and binds the views, and onResume starts the countdown and triggers a
 * one-time price load. A tier tapped before prices arrive is held in selectedTier until
 * applyPrices replays it. Each tier tap first checks for an existing purchase and calls
 * purchaseTier when that check reports any status other than 2. Each billing call takes the
 * BaseActivity lock and progress dialog, and its result handler releases them.
 */
package com.obletix.ads.ui;

import analytics.AnalyticsLogger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.media.FileNameUtils;

import billing.BillingManager.OwnedProductsCallback;
import billing.BillingManager.PurchaseResultCallback;
import billing.BillingManager.SubscriptionQueryCallback;
import billing.EntitlementStore;

import ads.helper.FullScreenAdSwitcher;
import ads.helper.PromoHelper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obletix.ui.BaseActivity;

import res.LayoutIds;
import res.StringRes;
import res.ViewIds;

import java.util.HashMap;
import java.util.List;

public class IcPromoActivity extends BaseActivity implements View.OnClickListener {

    FirebaseAnalytics firebaseAnalytics;

    /**
     * Set to this in onCreate and used as the Context and UI-thread handle by the countdown thread
     * and the billing callbacks, including the static nested classes.
     */
    Activity activity;
    /**
     * Ad countdown length in seconds. It seeds remainingMillis (10 * 1000 = 10000) and is the 100
     * percent reference in updateProgress.
     */
    private final int defaultDuration = 10;

    private androidx.appcompat.app.ActionBar actionBar;
    /**
     * Read from the isAd intent extra. When false, the timer and progress bar are hidden, and
     * closing is allowed at once because remainingMillis starts at 0.
     */
    private boolean isAd;
    /**
     * Set before the first onResume so prices are fetched once; onResume clears it before calling
     * loadPrices.
     */
    private boolean pendingLoad;

    private View closeButton;
    private TextView timerText;
    private ProgressBar progressBar;
    private ImageView iconView;
    private View tier0Button;
    private View tier1Button;
    private View tier2Button;
    private LinearLayout tier3Layout;
    private TextView restoreButton;
    private TextView price0Text, price1Text, price2Text;

    /**
     * Becomes true only when applyPrices receives at least three entries; until then, tier taps
     * are deferred.
     */
    private boolean pricesLoaded;
    /**
     * Tier tapped before prices were loaded, or -1 when none is pending; reselectTier replays it.
     */
    private int selectedTier = -1;

    /**
     * Countdown left in milliseconds; handleClose refuses to close while it is above zero.
     */
    private long remainingMillis = 0;
    private CountdownThread countdownThread;

    /**
     * Routes a tier tap: tiers 0 to 2 check for an existing purchase of that product, and tier 3
     * restores all purchases. selectedTier is cleared first so the replay from applyPrices cannot
     * fire a second time.
     */
    private void selectTier(int tier) {
        if (!checkAvailability(true)) {
            return;
        }
        if (pricesLoaded) {
            selectedTier = -1;
            if (tier <= 2) {
                restoreTierPurchase(tier);
            } else {
                restorePurchases();
            }
        } else {
            // Remember the choice until the prices have been loaded
            selectedTier = tier;
            loadPrices();
        }
    }

    /**
     * Called after prices arrive; does nothing when no tap is pending.
     */
    private void reselectTier() {
        if (selectedTier >= 0) {
            selectTier(selectedTier);
        }
    }

    /**
     * Resets per-launch state. It must run before initViews, which reads isAd to choose which
     * views to hide.
     */
    private void readIntentExtras() {
        pricesLoaded = false;
        selectedTier = -1;
        isAd = getIntent().getBooleanExtra("isAd", false);
        if (isAd) {
            remainingMillis = defaultDuration * 1000;
        } else {
            remainingMillis = 0;
        }
        pendingLoad = true;
    }

    /**
     * Keeps to one thread at a time; a call while one exists is ignored.
     */
    private void startCountdown() {
        if (countdownThread == null) {
            countdownThread = new CountdownThread();
            countdownThread.start();
        }
    }

    /**
     * Ends the thread through its volatile flag and drops the reference so the next resume can
     * create a fresh thread. The old thread finishes its current sleep before it sees the flag.
     */
    private void stopCountdown() {
        if (countdownThread != null) {
            countdownThread.running = false;
            countdownThread = null;
        }
    }

    /**
     * Decrements before posting, so the first update shows one second less than the start: from
     * 10000, the first tick gives 9000, which shows 9 seconds and 90 percent. View updates are
     * posted to the main thread because views may only be touched there.
     */
    private class CountdownThread extends Thread {
        private volatile boolean running = true;
        public void run() {
            while (running) {
                remainingMillis = remainingMillis - 1000;
                final long seconds = remainingMillis / 1000;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        updateTimerText((int) seconds);
                        updateProgress((int) seconds);
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps seconds left to a percent of defaultDuration, capped at 100: 4 seconds gives round(0.4
     * * 100) = 40, and zero or less gives 0.
     */
    private void updateProgress(int seconds) {
        if (seconds > 0) {
            int percent = Math.round(seconds / (float) defaultDuration * 100);
            if (percent > 100) percent = 100;
            progressBar.setProgress(percent);
        } else {
            progressBar.setProgress(0);
        }
    }

    /**
     * Reaching zero or below ends the ad: the countdown stops and resetAdTimer grants the reward
     * instead of showing a time.
     */
    private void updateTimerText(int seconds) {
        if (seconds > 0) {
            timerText.setText(FileNameUtils.formatTime(seconds));
        } else {
            stopCountdown();
            resetAdTimer();
        }
    }

    private void initViews() {
        actionBar = getSupportActionBar();

        pendingLoad = true;

        timerText = findViewById(ViewIds.add);
        // Shows the full duration before the first tick replaces it.
        timerText.setText(FileNameUtils.formatTime(defaultDuration));

        closeButton = findViewById(ViewIds.id_close);
        closeButton.setOnClickListener(this);

        tier0Button = findViewById(ViewIds.tier0);
        tier1Button = findViewById(ViewIds.tier1);
        tier2Button = findViewById(ViewIds.tier2);
        tier3Layout = findViewById(ViewIds.tier3Layout);
        restoreButton = findViewById(ViewIds.id_restore);
        price0Text = findViewById(ViewIds.icPriceText_tier0);
        price1Text = findViewById(ViewIds.icPriceText_tier1);
        price2Text = findViewById(ViewIds.icPriceText_tier2);
        tier0Button.setOnClickListener(this);
        tier1Button.setOnClickListener(this);
        tier2Button.setOnClickListener(this);
        tier3Layout.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        if (actionBar != null) {
            actionBar.hide();
        }

        progressBar = findViewById(ViewIds.progress_bar);
        iconView = findViewById(ViewIds.adimage);

        // In ad mode, the icon stays hidden until resetAdTimer shows it; otherwise, the countdown
        // views are removed from the layout.
        if (isAd) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
        }
    }

    /**
     * Tiers 1 and 2 have their own product ids; tier 0 and any other value map to ic_pro.
     * applyPrices reads prices using these same ids as keys.
     */
    private String productIdForTier(int tier) {
        if (tier == 1) {
            return "ic_pro_tip_1";
        } else if (tier == 2) {
            return "ic_pro_tip_2";
        } else {
            return "ic_pro";
        }
    }

    @Override
    public void onClick(View v) {
        // The restore button leads to clearPurchases, which consumes every purchase; tier3Layout
        // is the path to restorePurchases.
        if (v.equals(closeButton)) {
            handleClose();
        } else if (v.equals(tier0Button)) {
            selectTier(0);
        } else if (v.equals(tier1Button)) {
            selectTier(1);
        } else if (v.equals(tier2Button)) {
            selectTier(2);
        } else if (v.equals(tier3Layout)) {
            selectTier(3);
        } else if (v.equals(restoreButton)) {
            clearPurchases();
        }
    }

    /**
     * Closes only after the countdown has ended. Back presses also land here, so both are ignored
     * during an ad. It calls super.onBackPressed directly because this class overrides
     * onBackPressed to route back here.
     */
    private void handleClose() {
        if (remainingMillis <= 0) {
            super.onBackPressed();
        }
    }

    /**
     * Marks the ad as completed: zeroing remainingMillis unlocks closing, and the shared
     * FullScreenAdSwitcher is flagged before its reward handler is called.
     */
    final void resetAdTimer() {
        remainingMillis = 0;
        timerText.setText("");
        iconView.setVisibility(View.VISIBLE);

        FullScreenAdSwitcher.getInstance(activity).setRewardEarned(true);
        FullScreenAdSwitcher.getInstance(activity).onRewardEarned(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.firebaseAnalytics = AnalyticsLogger.getFirebaseAnalytics(this);
        // Assigned before any view, thread or billing work reads it.
        activity = this;
        initWindow();
        setContentView(LayoutIds.activity_ic_promo);
        readIntentExtras();
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and restarting in onResume pauses the countdown while the screen is
        // hidden; remainingMillis keeps the time left.
        if (isAd) stopCountdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the countdown has already ended, each resume calls resetAdTimer again.
        if (isAd) {
            if (remainingMillis > 0) {
                startCountdown();
            } else {
                resetAdTimer();
            }
        }
        if (pendingLoad) {
            pendingLoad = false;
            loadPrices();
        }
    }

    /**
     * Fetches prices for the ids from EntitlementStore. The lock and dialog are released whether
     * or not billing connects, and applyPrices runs only through runIfAlive.
     */
    private void loadPrices() {
        if (!checkAvailability(false)) {
            return;
        }
        if (!tryLock()) {
            return;
        }
        showProgressDialog();
        getHelper().connect(new SubscriptionQueryCallback() {
            @Override
            public void onReady(boolean connected) {
                if (connected) {
                    List<String> skus = EntitlementStore.getProductIds(activity);
                    getHelper().queryProductDetails(skus, new OwnedProductsCallback() {
                        @Override
                        public void onProductsLoaded(final HashMap prices) {
                            hideProgressDialog();
                            unlock();
                            runIfAlive(new Runnable() {
                                @Override
                                public void run() {
                                    applyPrices(prices);
                                }
                            });
                        }
                    });
                } else {
                    hideProgressDialog();
                    unlock();
                    // Shown when billing cannot connect.
                    showFinishMessage(true);
                }
            }
        });
    }

    /**
     * A null map or fewer than three entries leaves pricesLoaded false, so a pending tap stays
     * pending. Otherwise, each label gets the price keyed by its tier's product id, and then any
     * deferred tap is replayed.
     */
    private void applyPrices(HashMap priceMap) {
        if (priceMap == null || priceMap.size() < 3) {
            return;
        }
        pricesLoaded = true;
        price0Text.setText((CharSequence) priceMap.get(productIdForTier(0)));
        price1Text.setText((CharSequence) priceMap.get(productIdForTier(1)));
        price2Text.setText((CharSequence) priceMap.get(productIdForTier(2)));
        reselectTier();
    }

    /**
     * Restores all purchases. Status 2 shows the restored toast, sets PromoHelper.promoEnabled and
     * closes the screen; any other status shows the failure toast. The callback clears the
     * helper's slot as soon as a result arrives.
     */
    private void restorePurchases() {
        if (!checkAvailability(true)) {
            return;
        }
        if (!tryLock()) {
            return;
        }
        showProgressDialog();
        getHelper().setCallback(new PurchaseResultCallback() {
            @Override
            public void onResult(final int status, final String sku) {
                getHelper().setCallback(null);
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        unlock();
                        if (status == 2) {
                            Toast.makeText(activity, StringRes.purchase_restored, Toast.LENGTH_LONG).show();
                            resetAdTimer();
                            PromoHelper.promoEnabled = true;
                            finish();
                            AnalyticsLogger.logEvent(firebaseAnalytics, "IapManualRestore");
                        } else {
                            Toast.makeText(activity, StringRes.restore_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        // Started only after the callback is installed, so a result never arrives with no handler
        // set.
        getHelper().restorePurchases();
    }

    /**
     * Consumes all purchases through the helper; whatever the status, the result closes the screen
     * with the same toast.
     */
    private void clearPurchases() {
        if (!checkAvailability(true)) {
            return;
        }
        if (!tryLock()) {
            return;
        }
        showProgressDialog();
        getHelper().setCallback(new PurchaseResultCallback() {
            @Override
            public void onResult(final int status, final String sku) {
                getHelper().setCallback(null);
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        unlock();
                        Toast.makeText(activity, "Purchases cleared", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        });
        getHelper().consumeAllPurchases();
    }

    /**
     * First step of a tier purchase: checks whether the product is already owned, and
     * AutoRestoreRunnable calls purchaseTier when it is not.
     */
    private void restoreTierPurchase(int tier) {
        if (!checkAvailability(true)) {
            return;
        }
        if (!tryLock()) {
            return;
        }
        showProgressDialog();
        String productId = productIdForTier(tier);
        getHelper().setCallback(new AutoRestoreCallback(this, productId, tier));
        getHelper().checkPurchase(productId);
    }

    /**
     * Static class that holds the activity explicitly, along with the product id and tier needed
     * for the fallback purchase.
     */
    static class AutoRestoreCallback implements PurchaseResultCallback {
        final IcPromoActivity owner;
        final String productId;
        final int tier;
        AutoRestoreCallback(IcPromoActivity owner, String productId, int tier) {
            this.owner = owner;
            this.productId = productId;
            this.tier = tier;
        }
        @Override
        public void onResult(final int status, final String sku) {
            owner.getHelper().setCallback(null);
            owner.runIfAlive(new AutoRestoreRunnable(this, status));
        }
    }

    /**
     * Status 2 saves the entitlement for the product and closes the screen. Any other status
     * unlocks first and then calls purchaseTier, which takes the lock again.
     */
    static class AutoRestoreRunnable implements Runnable {
        final AutoRestoreCallback callback;
        final int result;
        AutoRestoreRunnable(AutoRestoreCallback callback, int result) {
            this.callback = callback;
            this.result = result;
        }
        @Override
        public void run() {
            callback.owner.hideProgressDialog();
            callback.owner.unlock();
            if (result == 2) {
                Toast.makeText(callback.owner.activity, StringRes.purchase_restored, Toast.LENGTH_LONG).show();
                EntitlementStore.saveEntitlement(callback.owner.activity, false, callback.productId, 0);
                callback.owner.resetAdTimer();
                PromoHelper.promoEnabled = true;
                callback.owner.finish();
                AnalyticsLogger.logEvent(callback.owner.firebaseAnalytics, "IapAutoRestore");
            } else {
                // Nothing to restore for this product, so start a purchase
                callback.owner.purchaseTier(callback.tier);
            }
        }
    }

    /**
     * Starts a purchase for the tier's product. Statuses 2 and 1 both save the entitlement, grant
     * the ad reward and close, differing only in toast and event. Status 0 shows a failure dialog,
     * and status 3 or any other value leaves the screen open.
     */
    final void purchaseTier(final int tier) {
        if (!checkAvailability(true)) {
            return;
        }
        if (!tryLock()) {
            return;
        }
        showProgressDialog();
        final String productId = productIdForTier(tier);
        getHelper().setCallback(new PurchaseResultCallback() {
            @Override
            public void onResult(final int status, final String sku) {
                getHelper().setCallback(null);
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        unlock();
                        if (status == 2) {
                            Toast.makeText(activity, StringRes.purchase_restored, Toast.LENGTH_LONG).show();
                            EntitlementStore.saveEntitlement(activity, false, productId, 0);
                            resetAdTimer();
                            PromoHelper.promoEnabled = true;
                            finish();
                            AnalyticsLogger.logEvent(firebaseAnalytics, "IapAutoRestore");
                        } else if (status == 1) {
                            Toast.makeText(activity, StringRes.purchase_successful, Toast.LENGTH_LONG).show();
                            EntitlementStore.saveEntitlement(activity, false, productId, 0);
                            resetAdTimer();
                            PromoHelper.promoEnabled = true;
                            finish();
                            AnalyticsLogger.logEvent(firebaseAnalytics, "IapPurchaseOk");
                        } else if (status == 3) {
                            // nothing
                        } else if (status == 0) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                            builder.setMessage(StringRes.purchase_failed);
                            builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                            AnalyticsLogger.logEvent(firebaseAnalytics, "IapPurchaseFail");
                        }
                    }
                });
            }
        });
        getHelper().purchaseProductById(productId);
        // Logged right after the request is made, before any result arrives.
        AnalyticsLogger.logEvent(firebaseAnalytics, "IapPurchaseStart");
    }

    /**
     * Back presses follow the same countdown rule as the close button.
     */
    @Override
    public void onBackPressed() {
        handleClose();
    }
}
