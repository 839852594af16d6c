/*
 * Runs a purchase screen with monthly, yearly and lifetime plans, a restore button and a clear
 * button, all driven through the billing helper that comes with BaseActivity. On the first resume
 * it connects, loads the stored product prices and then the subscription offers, and keeps the
 * offers so that later taps can find the offer for a base plan. Each tap passes through
 * onPlanSelected. Subscription taps first ask whether a subscription is already owned, using
 * PurchaseResultHandler and PurchaseResultTask, and buy only when none is found. The lifetime tap
 * checks for a subscription, then for an owned lifetime product, and only then buys. Each billing
 * flow takes the shared lock, shows the progress dialog and registers one helper callback; that
 * callback removes itself, then hides the dialog and unlocks, and on success sets
 * PromoHelper.promoEnabled and closes the screen.
 */
package com.obletix.ads.ui;

import analytics.AnalyticsLogger;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ads.helper.PromoHelper;

import billing.BillingManager;
import billing.BillingManager.OwnedProductsCallback;
import billing.BillingManager.PurchaseResultCallback;
import billing.BillingUtils;
import billing.BillingUtils.BooleanCallback;
import billing.BillingUtils.ProductDetailsCallback;
import billing.BillingUtils.PurchaseCallback;
import billing.BillingUtils.RestoreCallback;
import billing.EntitlementStore;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obletix.ui.BaseActivity;

import res.LayoutIds;
import res.StringRes;
import res.ViewIds;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * getHelper, tryLock, unlock, runIfAlive, checkAvailability, the progress dialog and
 * showFinishMessage are not declared here, so they come from BaseActivity or one of its ancestors.
 */
public class IcSubPromoTestActivity extends BaseActivity {

    /**
     * Passed to every AnalyticsLogger.logEvent call; it is package-private so that
     * PurchaseResultTask can log with it too.
     */
    FirebaseAnalytics analytics;
    /**
     * True until the first onResume, so the prices are loaded once per activity instance rather
     * than on every resume.
     */
    private boolean loadOnResume;
    /**
     * Set to true only on the full success path of loadPrices and never set back to false, so
     * after one good load every tap is dispatched at once.
     */
    private boolean pricesLoaded;
    /**
     * -1 means no plan is waiting; onPlanSelected stores the tapped plan here while the prices
     * load.
     */
    private int pendingPlan;

    /**
     * The three price views are filled only by showMonthlyPrice, showYearlyPrice and
     * showLifetimePrice, after the matching query succeeds.
     */
    private TextView monthlyPriceView;
    private TextView yearlyPriceView;
    private TextView lifetimePriceView;

    /**
     * The subscription product from the last non-empty offer query; launchSubscriptionPurchase
     * needs it together with the chosen offer.
     */
    private ProductDetails productDetails;
    /**
     * Holds SubscriptionOfferDetails items. Each non-empty query empties the list and refills it,
     * and findSubscriptionDetails searches it by base plan id.
     */
    private ArrayList subscriptionDetails;

    /**
     * The activity itself, kept as a Context for toasts and EntitlementStore inside anonymous
     * classes, where "this" means the inner object; PurchaseResultTask also reads it.
     */
    Activity hostActivity;

    /**
     * Puts the fields in their starting state: load on the first resume, no prices loaded yet, no
     * plan waiting.
     */
    private void initState() {
        loadOnResume = true;
        pricesLoaded = false;
        pendingPlan = -1;
        subscriptionDetails = new ArrayList();
    }

    /**
     * Must run after setContentView, or findViewById finds none of these views.
     */
    private void bindViews() {
        monthlyPriceView = findViewById(ViewIds.monthlyPriceText);
        yearlyPriceView = findViewById(ViewIds.yearlyPriceText);
        lifetimePriceView = findViewById(ViewIds.lifetimePriceText);
        // The buttons map to plan numbers for onPlanSelected: monthly 0, yearly 1, lifetime 2 and
        // restore 3. Clear skips that mapping and calls clearPurchases directly.
        findViewById(ViewIds.monthlyButton).setOnClickListener(v -> this.onMonthlyClick(v));
        findViewById(ViewIds.yearlyButton).setOnClickListener(v -> this.onYearlyClick(v));
        findViewById(ViewIds.lifetimeButton).setOnClickListener(v -> this.onLifetimeClick(v));
        findViewById(ViewIds.restoreButton).setOnClickListener(v -> this.onRestoreClick(v));
        findViewById(ViewIds.clearButton).setOnClickListener(v -> this.onClearClick(v));
    }

    /**
     * Ends with pricesLoaded set only when billing connects, the product prices load and at least
     * one offer detail loads. Any other outcome releases the lock and shows the finish
     * message.
     */
    private void loadPrices() {
        if (checkAvailability(false)) {
            // When the lock is already held, the load is skipped, so a tap during another flow
            // does nothing.
            if (tryLock()) {
                showProgressDialog();

                // Three asynchronous steps run in a chain (connect, product prices, subscription
                // offers). Each step starts only when the one before it succeeds, and each failure
                // branch hides the dialog and unlocks, so the lock is not left held.
                getHelper().connect(new BillingManager.SubscriptionQueryCallback() {
                    @Override
                    public void onReady(boolean connected) {
                        if (connected) {
                            loadProductPrices(new BillingUtils.BooleanCallback() {
                                @Override
                                public void onResult(boolean pricesFound) {
                                    if (pricesFound) {
                                        loadSubscriptionDetails(new BillingUtils.BooleanCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                if (success) {
                                                    // pricesLoaded is set only after the offer
                                                    // details are stored, so later plan taps can find
                                                    // them.
                                                    pricesLoaded = true;
                                                    hideProgressDialog();
                                                    unlock();
                                                } else {
                                                    hideProgressDialog();
                                                    unlock();
                                                    showFinishMessage(true);
                                                }
                                            }
                                        });
                                    } else {
                                        hideProgressDialog();
                                        unlock();
                                        showFinishMessage(true);
                                    }
                                }
                            });
                        } else {
                            hideProgressDialog();
                            unlock();
                            showFinishMessage(true);
                        }
                    }
                });
            }
        }
    }


    /**
     * Used for plans 0 and 1. Before buying, it asks the helper to restore the subscription.
     * PurchaseResultHandler gets the answer, and PurchaseResultTask either records the
     * subscription it found or calls purchaseSubscription(plan). The task unlocks before that
     * call, which lets purchaseSubscription take the lock again.
     */
    private void startPurchase(int plan) {
        if (checkAvailability(true)) {
            if (tryLock()) {
                showProgressDialog();

                PurchaseResultHandler handler = new PurchaseResultHandler(this, plan);
                getHelper().setPurchaseListener(handler);
                getHelper().restoreSubscription(BillingUtils.getSubscriptionId());
            }
        }
    }

    /**
     * Used for plan 2, the lifetime plan, in three stages: a subscription query, then
     * checkPurchase for the lifetime product, then purchaseLifetime. The screen closes at the
     * first stage that finds something.
     */
    private void restorePurchases() {
        if (checkAvailability(true)) {
            if (tryLock()) {
                showProgressDialog();

                RestoreCallback manualCallback = new RestoreCallback() {
                    @Override
                    public void onRestoreResult(int result) {
                        runIfAlive(new Runnable() {
                            @Override
                            public void run() {
                                // Result 2 is the only value that counts as a found subscription
                                // here; any other value moves on to the lifetime check.
                                if (result == 2) {
                                    hideProgressDialog();
                                    unlock();
                                    Toast.makeText(hostActivity, StringRes.subscriptionRestored, Toast.LENGTH_LONG).show();
                                    PromoHelper.promoEnabled = true;
                                    finish();

                                    AnalyticsLogger.logEvent(analytics, "SubAutoRestore");
                                } else {
                                    PurchaseResultCallback callback = new PurchaseResultCallback() {

                                        @Override
                                        public void onResult(int lifetimeResult, String sku) {
                                            // The callback clears its own registration before it
                                            // posts UI work, so the helper holds no callback from
                                            // a finished stage.
                                            getHelper().setCallback(null); //PurchaseResultCallback reset
                                            runIfAlive(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                    // The lock is released before purchaseLifetime runs
                                                    // because purchaseLifetime calls tryLock itself; if
                                                    // the lock were still held, the purchase would be
                                                    // skipped without any message.
                                                    unlock();
                                                    if (lifetimeResult == 2) {
                                                        Toast.makeText(hostActivity, StringRes.purchaseRestored, Toast.LENGTH_LONG).show();
                                                        // The lifetime entitlement is saved with a last
                                                        // argument of 0, while the subscription paths pass
                                                        // 1.
                                                        EntitlementStore.saveEntitlement(hostActivity, false, "ic_pro_lifetime", 0);
                                                        PromoHelper.promoEnabled = true;
                                                        finish();

                                                        AnalyticsLogger.logEvent(analytics, "IapAutoRestore");
                                                    } else {
                                                        purchaseLifetime();
                                                    }
                                                }
                                            });
                                        }
                                    };

                                    getHelper().setCallback(callback);
                                    getHelper().checkPurchase("ic_pro_lifetime");
                                }
                            }
                        });
                    }
                };

                queryRestoreResult(manualCallback);
            }
        }
    }

    /**
     * Plans 0 and 1 go to startPurchase. Every other value, in practice only 2 from
     * onPlanSelected, goes to restorePurchases, which ends in the lifetime purchase.
     */
    private void dispatchAction(int action) {
        if (action <= 1) {
            startPurchase(action);
        } else {
            restorePurchases();
        }
    }

    /**
     * The map's keys are product ids and its values are the formatted price strings; only the
     * lifetime id is read here.
     */
    private void showLifetimePrice(HashMap products) {
        StringBuilder text = new StringBuilder();
        text.append((String) products.get("ic_pro_lifetime"));
        text.append("/Lifetime");
        lifetimePriceView.setText(text.toString());
    }

    /**
     * Uses the formatted price of the offer's first pricing phase, so a price of 4.99 shows as
     * that formatted price followed by "/Month".
     */
    private void showMonthlyPrice(ProductDetails.SubscriptionOfferDetails detail) {
        StringBuilder text = new StringBuilder();
        text.append(detail.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
        text.append("/Month");
        monthlyPriceView.setText(text.toString());
    }

    /**
     * Offers with base plan ids other than the two known ones are ignored. The yearly branch
     * passes the whole list to both helpers so they can also read the monthly price.
     */
    private void showSubscriptionPrices(List details) {
        for (ProductDetails.SubscriptionOfferDetails detail : (List<ProductDetails.SubscriptionOfferDetails>) details) {
            if (detail.getBasePlanId().equals("ic-pro-sub-mon")) {
                showMonthlyPrice(detail);
            } else if (detail.getBasePlanId().equals("ic-pro-sub-year")) {
                String priceText = formatMonthlyEquivalent(details);
                int savingsPercent = computeYearlySavingsPercent(details);
                showYearlyPrice(detail, savingsPercent, priceText);
            }
        }
    }

    /**
     * For a yearly price of 39.99, 33 percent savings and a monthly equivalent of 3.33, this gives
     * "39.99/Year Save 33% (about 3.33/Month)", with the prices in their formatted form.
     */
    private void showYearlyPrice(ProductDetails.SubscriptionOfferDetails detail, int percentage, String price) {
        StringBuilder text = new StringBuilder();
        text.append(detail.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
        text.append("/Year");
        text.append(" Save ").append(percentage).append("%");
        text.append(" (about ").append(price).append("/Month)");

        yearlyPriceView.setText(text.toString());
    }

    /**
     * Divides the yearly plan's first-phase price by 12 and formats the result in the yearly
     * plan's currency. For example, 39,990,000 micros / 12 = 3,332,500 micros, which is 3.3325 and
     * prints as 3.33 in a two-decimal currency.
     */
    private String formatMonthlyEquivalent(List details) {
        String currencyCode = "";
        double monthlyMicros = 0;
        double yearlyMicros = 12;

        for (ProductDetails.SubscriptionOfferDetails detail : (List<ProductDetails.SubscriptionOfferDetails>) details) {
            if (detail.getBasePlanId().equals("ic-pro-sub-mon")) {
                monthlyMicros = detail.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            } else if (detail.getBasePlanId().equals("ic-pro-sub-year")) {
                yearlyMicros = detail.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                currencyCode = detail.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
            }
        }

        NumberFormat format;
        double yearlyPerMonth = yearlyMicros / 12;
        Currency currency = Currency.getInstance(currencyCode);
        // The locale is built from the language alone, so separators follow the language and not
        // the device's region; the symbol comes from the currency set on the next lines.
        String revisedLanguage = Locale.getDefault().getLanguage();
        Locale locale = new Locale(revisedLanguage);
        format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(currency);
        return format.format(yearlyPerMonth / 1000000.0);
    }

    /**
     * The result is (1 - yearly / (monthly * 12)) * 100, rounded. With 4,990,000 and 39,990,000
     * micros: 39.99 / 59.88 = 0.6678, so the savings are 33.2, which rounds to 33.
     */
    private int computeYearlySavingsPercent(List details) {
        // If neither plan is in the list, the defaults give (1 - 12/12) * 100 = 0 percent.
        double monthlyMicros = 1;
        double yearlyMicros = 12;

        for (ProductDetails.SubscriptionOfferDetails detail : (List<ProductDetails.SubscriptionOfferDetails>) details) {
            if (detail.getBasePlanId().equals("ic-pro-sub-mon")) {
                monthlyMicros = detail.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            } else if (detail.getBasePlanId().equals("ic-pro-sub-year")) {
                yearlyMicros = detail.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            }
        }

        double yearlyEquivalent = monthlyMicros * 12;
        double savings = (1.0 - yearlyMicros / yearlyEquivalent) * 100;
        return (int) Math.round(savings);
    }

    /**
     * Plans 0 to 2 buy and 3 restores. Before the prices have loaded, the plan is only stored and
     * the prices are loaded; nothing is dispatched here.
     */
    private void onPlanSelected(int plan) {
        if (checkAvailability(true)) {
            if (pricesLoaded) {
                pendingPlan = -1;
                // Plans 0 to 2 take the purchase paths; any higher value takes the manual restore.
                if (plan <= 2) {
                    dispatchAction(plan);
                } else {
                    restoreManually();
                }
            } else {
                pendingPlan = plan;
                loadPrices();
            }
        }
    }

    /**
     * Wraps a RestoreCallback as a PurchaseResultCallback that passes on only the result code,
     * drops the sku and clears its own registration first.
     */
    private void queryManualPurchases(RestoreCallback callback) {
        PurchaseResultCallback manualCallback = new PurchaseResultCallback() {
            @Override
            public void onResult(int result, String sku) {
                getHelper().setCallback(null); //PurchaseResultCallback reset
                callback.onRestoreResult(result);
            }
        };

        getHelper().setCallback(manualCallback);
        getHelper().restorePurchases();
    }

    /**
     * Used for plan 3. It looks for a subscription first and, if none is found, asks the helper to
     * restore purchases. When neither finds anything, a restoreFailed toast is shown and the
     * screen stays open.
     */
    private void restoreManually() {
        if (checkAvailability(true)) {
            if (tryLock()) {
                showProgressDialog();

                // Built in advance and run only when the subscription query returns 2.
                Runnable autoRestoreFunction = new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        unlock();
                        Toast.makeText(hostActivity, StringRes.subscriptionRestored, Toast.LENGTH_LONG).show();
                        PromoHelper.promoEnabled = true;
                        finish();

                        AnalyticsLogger.logEvent(analytics, "SubManualRestore");
                    }
                };

                RestoreCallback restoreCallback = new RestoreCallback() {
                    @Override
                    public void onRestoreResult(int result) {
                        if (result == 2) {
                            runIfAlive(autoRestoreFunction);
                        } else {
                            // The second query starts from inside the first callback, with no
                            // switch to the UI thread; only the final UI work goes through
                            // runIfAlive.
                            queryManualPurchases(new RestoreCallback() {
                                @Override
                                public void onRestoreResult(int result) {
                                    runIfAlive(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            unlock();
                                            if (result == 2) {
                                                Toast.makeText(hostActivity, StringRes.purchaseRestored, Toast.LENGTH_LONG).show();
                                                PromoHelper.promoEnabled = true;
                                                finish();
                                                AnalyticsLogger.logEvent(analytics, "IapManualRestore");
                                            } else {
                                                Toast.makeText(hostActivity, StringRes.restoreFailed, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                };

                queryRestoreResult(restoreCallback);
            }
        }
    }

    /**
     * Turns the helper's PurchaseCallback into the simpler RestoreCallback: the Purchase and
     * product id are dropped, and the listener is cleared before the result is passed on. Both
     * restorePurchases and restoreManually use it.
     */
    private void queryRestoreResult(RestoreCallback callback) {
        PurchaseCallback restoreCallback = new PurchaseCallback() {
            @Override
            public void onResult(int result, Purchase purchase, String productId) {
                getHelper().setPurchaseListener(null); //PurchaseCallback reset
                callback.onRestoreResult(result);
            }
        };

        getHelper().setPurchaseListener(restoreCallback);
        getHelper().restoreSubscription(BillingUtils.getSubscriptionId());
    }

    /**
     * Consumes all purchases through the helper. Whatever the result, it shows a fixed "Purchases
     * cleared" toast and closes, without changing entitlements or promoEnabled.
     */
    private void clearPurchases() {
        if (checkAvailability(true)) {
            if (tryLock()) {
                showProgressDialog();

                PurchaseResultCallback clearCallback = new PurchaseResultCallback() {
                    @Override
                    public void onResult(int result, String sku) {
                        getHelper().setCallback(null); //PurchaseResultCallback reset
                        runIfAlive(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                unlock();
                                Toast.makeText(hostActivity, "Purchases cleared", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    }
                };

                getHelper().setCallback(clearCallback);
                getHelper().consumeAllPurchases();
            }
        }
    }

    /**
     * Result 2 and result 1 both save the lifetime entitlement and close, with different toasts
     * and events. Result 3 only hides the dialog and unlocks. Result 0 shows the finish message
     * and logs a failure.
     */
    private void purchaseLifetime() {
        if (checkAvailability(true)) {
            if (tryLock()) {
                showProgressDialog();

                PurchaseResultCallback purchaseCallback = new PurchaseResultCallback() {
                    @Override
                    public void onResult(int result, String sku) {
                        getHelper().setCallback(null); //PurchaseResultCallback reset
                        runIfAlive(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                unlock();

                                if (result == 2) {
                                    Toast.makeText(hostActivity, StringRes.purchaseRestored, Toast.LENGTH_LONG).show();
                                    EntitlementStore.saveEntitlement(hostActivity, false, "ic_pro_lifetime", 0);
                                    PromoHelper.promoEnabled = true;
                                    finish();
                                    AnalyticsLogger.logEvent(analytics, "IapAutoRestore");
                                } else if (result == 1) {
                                    Toast.makeText(hostActivity, StringRes.purchaseSuccessful, Toast.LENGTH_LONG).show();
                                    EntitlementStore.saveEntitlement(hostActivity, false, "ic_pro_lifetime", 0);
                                    PromoHelper.promoEnabled = true;
                                    finish();
                                    AnalyticsLogger.logEvent(analytics, "IapPurchaseOk");
                                } else if (result == 3) {
                                } else if (result == 0) {
                                    showFinishMessage(false);
                                    AnalyticsLogger.logEvent(analytics, "IapPurchaseFail");
                                }
                            }
                        });
                    }
                };

                getHelper().setCallback(purchaseCallback);
                getHelper().purchaseProductById("ic_pro_lifetime");
                // The start event is logged after the purchase has been requested, whatever the
                // result turns out to be.
                AnalyticsLogger.logEvent(analytics, "IapPurchaseStart");
            }
        }
    }

    /**
     * Called from PurchaseResultTask. When no offer matches the plan, for example before the
     * offers have loaded, it returns before taking the lock, so the user sees nothing happen.
     */
    final void purchaseSubscription(int plan) {
        ProductDetails.SubscriptionOfferDetails details = findSubscriptionDetails(plan);
        if (details == null) {
            return;
        }

        if (checkAvailability(true)) {
            if (tryLock()) {
                showProgressDialog();

                PurchaseResultCallback purchaseCallback = new PurchaseResultCallback() {
                    @Override
                    public void onResult(int result, String productId) {
                        getHelper().setCallback(null); //PurchaseResultCallback reset
                        runIfAlive(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                unlock();

                                if (result == 2) {
                                    String message = hostActivity.getString(StringRes.subscriptionRestored);
                                    Toast.makeText(hostActivity, message, Toast.LENGTH_LONG).show();
                                    // Saves the product id passed back through the callback as
                                    // the owned product.
                                    EntitlementStore.saveEntitlement(hostActivity, false, productId, 1);
                                    PromoHelper.promoEnabled = true;
                                    finish();
                                    AnalyticsLogger.logEvent(analytics, "SubAutoRestore");
                                } else if (result == 1) {
                                    Toast.makeText(hostActivity, StringRes.purchaseSuccessful, Toast.LENGTH_LONG).show();
                                    EntitlementStore.saveEntitlement(hostActivity, false, productId, 1);
                                    PromoHelper.promoEnabled = true;
                                    finish();
                                    AnalyticsLogger.logEvent(analytics, "SubPurchaseOk");
                                } else if (result == 3) {
                                } else if (result == 0) {
                                    showFinishMessage(false);
                                    AnalyticsLogger.logEvent(analytics, "SubPurchaseFail");
                                }
                            }
                        });
                    }
                };

                getHelper().setCallback(purchaseCallback);
                // The product details from the last offer query are sent together with the chosen
                // offer.
                getHelper().launchSubscriptionPurchase(productDetails, details);

                AnalyticsLogger.logEvent(analytics, "SubPurchaseStart");
            }
        }
    }

    /**
     * Plan 1 picks the yearly base plan, and every other plan number picks the monthly one. The
     * first offer whose base plan id matches is returned, and null is returned when the list is
     * empty or has no match.
     */
    private ProductDetails.SubscriptionOfferDetails findSubscriptionDetails(int plan) {
        String basePlanId;
        if (plan == 1) {
            basePlanId = "ic-pro-sub-year";
        } else {
            basePlanId = "ic-pro-sub-mon";
        }

        for (ProductDetails.SubscriptionOfferDetails detail : (ArrayList<ProductDetails.SubscriptionOfferDetails>) subscriptionDetails) {
            if (detail.getBasePlanId().equals(basePlanId)) {
                return detail;
            }
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // analytics and hostActivity are set before any view or flow code runs, because callbacks
        // started later depend on both.
        analytics = AnalyticsLogger.getFirebaseAnalytics(this);
        hostActivity = this;
        initWindow();
        setContentView(LayoutIds.activityIcSubPromoTest);
        initState();
        bindViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag before the load means a failed load is not retried on later resumes.
        if (loadOnResume) {
            loadOnResume = false;
            loadPrices();
        }
    }

    /**
     * When the query returns offers, the product and the offer list are stored and the prices are
     * posted for display. An empty list reports false and leaves the earlier product and offers as
     * they were.
     */
    private void loadSubscriptionDetails(BooleanCallback callback) {
        getHelper().querySubscriptionOffers(BillingUtils.getSubscriptionId(), new ProductDetailsCallback() {
            @Override
            public void onDetails(ProductDetails product, List subscriptionOfferDetails) {
                if (subscriptionOfferDetails.size() > 0) {
                    callback.onResult(true);
                    productDetails = product;
                    subscriptionDetails.clear();
                    subscriptionDetails.addAll(subscriptionOfferDetails);
                    runIfAlive(new Runnable() {
                        @Override
                        public void run() {
                            showSubscriptionPrices(subscriptionOfferDetails);
                        }
                    });
                } else {
                    callback.onResult(false);
                }
            }
        });
    }

    private void onMonthlyClick(View v) {
        onPlanSelected(0);
    }

    private void onYearlyClick(View v) {
        onPlanSelected(1);
    }

    private void onLifetimeClick(View v) {
        onPlanSelected(2);
    }

    private void onRestoreClick(View v) {
        onPlanSelected(3);
    }

    /**
     * Clear does not go through onPlanSelected, so it works even before the prices have loaded.
     */
    private void onClearClick(View v) {
        clearPurchases();
    }

    /**
     * Succeeds when any stored product id returns a price.
     */
    private void loadProductPrices(BooleanCallback callback) {
        // The product ids come from EntitlementStore. When any price comes back, the lifetime
        // price is posted for display through runIfAlive.
        List products = EntitlementStore.getProductIds(hostActivity);
        getHelper().queryProductDetails(products, new OwnedProductsCallback() {
            @Override
            public void onProductsLoaded(HashMap result) {
                if (result.size() > 0) {
                    callback.onResult(true);
                    runIfAlive(new Runnable() {
                        @Override
                        public void run() {
                            showLifetimePrice(result);
                        }
                    });
                } else {
                    callback.onResult(false);
                }
            }
        });
    }
}
