/*
 * Drives a purchase screen offering monthly, yearly and lifetime options and a restore path. After
 * the views are built, the first resume runs loadPrices, which connects billing, loads in-app
 * prices, then subscription offers, and sets pricesLoaded only when both succeed. Purchase taps go
 * through onPurchaseClicked: 0 and 1 check for an existing subscription (via
 * SubscriptionPurchaseCallback and PurchaseRunnable) before buying, 2 checks subscription then
 * lifetime ownership before buying lifetime, and 3 restores. Every billing flow takes tryLock with
 * a progress dialog and later releases both; status 2 takes the "restored" branch and 1 the
 * "purchase successful" branch, and both set PromoHelper.promoEnabled and finish.
 */
package com.obletix.ads.ui;

import analytics.AnalyticsLogger;
import analytics.AdHelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import billing.BillingManager;
import billing.BillingUtils;
import billing.EntitlementStore;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obletix.ui.BaseActivity;
import com.obletix.ui.UnderlineTextView;

import ads.helper.PromoHelper;

import res.ColorRes;
import res.DrawableRes;
import res.LayoutIds;
import res.StringRes;
import res.ViewIds;

import widget.PriceOption;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class IcSubPromoActivity extends BaseActivity {

    /**
     * Index of the highlighted option: 0 monthly, 1 yearly, 2 lifetime. It is -1 from initState
     * until setupViews calls selectOption(0), and selectOption is only ever passed 0, 1 or 2, so
     * the subscribe button always sends one of those three values.
     */
    private int selectedIndex;
    private PriceOption monthlyOption;
    private PriceOption yearlyOption;
    private PriceOption lifetimeOption;
    /**
     * Package-private so PurchaseRunnable can log events with it; it is set in onCreate before any
     * view or listener exists, so every logEvent call sees an initialized instance.
     */
    FirebaseAnalytics analytics;
    private UnderlineTextView underlineText;
    /**
     * Rows in index order monthly, yearly, lifetime; selectOption relies on this order to map an
     * index to its row.
     */
    private ArrayList priceOptions;
    /**
     * SubscriptionOfferDetails from the last non-empty offer query, cleared and refilled together
     * so no stale offer survives a reload; findSubscriptionDetails searches it by base plan id.
     */
    private ArrayList subscriptionDetails;
    /**
     * Becomes true only when both the in-app price query and the subscription offer query return
     * results; until then onPurchaseClicked triggers a reload instead of a purchase.
     */
    private boolean pricesLoaded;
    /**
     * Alias of this that the anonymous billing callbacks use for Toast, getString, finish and
     * EntitlementStore calls.
     */
    Activity activity;
    /**
     * Holds the option tapped while prices were not loaded yet; -1 means no remembered choice and
     * is written back whenever a tap proceeds with loaded prices.
     */
    private int pendingAction;
    /**
     * True from initState so the first onResume after onCreate starts one price load; it is
     * cleared before loading, so later resumes do not reload.
     */
    private boolean loadOnResume;
    /**
     * Product returned with the subscription offers; purchaseSubscription passes it together with
     * the chosen offer to launchSubscriptionPurchase.
     */
    private ProductDetails productDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.analytics = AnalyticsLogger.getFirebaseAnalytics(this);
        activity = this;
        initWindow();
        // The layout must be set before setupViews, whose findViewById calls would otherwise find
        // nothing.
        setContentView(LayoutIds.activityIcSubPromo);
        // initState runs before setupViews because it resets selectedIndex to -1; in the reverse
        // order it would wipe the selection made by selectOption(0).
        initState();
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so this branch runs on the first resume; clearing the flag
        // first keeps a later resume from starting a second load.
        if (loadOnResume) {
            loadOnResume = false;
            loadPrices();
        }
    }

    private void initState() {
        this.loadOnResume = true;
        this.pricesLoaded = false;
        this.pendingAction = -1;
        this.subscriptionDetails = new ArrayList();
        this.selectedIndex = -1;
    }

    private void setupViews() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Must be looked up before selectOption(0) below, which changes this view's visibility.
        this.underlineText = findViewById(ViewIds.underlineText);
        findViewById(ViewIds.closeButton).setOnClickListener(view -> onCloseClicked(view));
        // Builds priceOptions, which selectOption iterates, so it has to come before the initial
        // selection.
        setupOptions();
        showFeatureLabels();
        selectOption(0);
        findViewById(ViewIds.subscribeButton).setOnClickListener(view -> this.onSubscribeClicked(view));
        findViewById(ViewIds.restoreButton).setOnClickListener(view -> this.onRestoreClicked(view));
        // Goes straight to clearPurchases, bypassing the pricesLoaded check used by the subscribe
        // and restore buttons.
        findViewById(ViewIds.clearPurchasesButton).setOnClickListener(view -> IcSubPromoActivity.this.clearPurchases());
    }

    /**
     * Joins five feature strings with bullet separators into two lines: three on the first label,
     * two on the second.
     */
    private void showFeatureLabels() {
        ((TextView) findViewById(ViewIds.featureText1))
                .setText(getString(StringRes.feature1) + " • " + getString(StringRes.feature2) + " • " + getString(StringRes.feature3));

        ((TextView) findViewById(ViewIds.featureText2))
                .setText(getString(StringRes.feature4) + " • " + getString(StringRes.feature5));
    }

    /**
     * Creates one PriceOption per plan with a flag, colour and drawable pairs, title, initial
     * price text "x.xx", subtitle text and root view; the listener of each row selects its own
     * index. Monthly gets an empty subtitle and false as first argument, yearly and lifetime get
     * true, and lifetime uses the lifetime colour set.
     */
    private void setupOptions() {
        View monthlyRoot = findViewById(ViewIds.monthlyOptionRoot);

        this.monthlyOption = new PriceOption(
                false,
                ColorRes.subscriptionPrimary, DrawableRes.subscriptionPrimary,
                ColorRes.subscriptionSecondary, DrawableRes.subscriptionSecondary,
                getString(StringRes.monthlyTitle),
                "x.xx",
                "",
                monthlyRoot,
                new PriceOption.SelectListener() {
                    @Override
                    public void onSelect() {
                        selectOption(0);
                    }
                }
        );

        View yearlyRoot = findViewById(ViewIds.yearlyOptionRoot);

        this.yearlyOption = new PriceOption(
                true,
                ColorRes.subscriptionPrimary, DrawableRes.subscriptionPrimary,
                ColorRes.subscriptionSecondary, DrawableRes.subscriptionSecondary,
                getString(StringRes.yearlyTitle),
                "x.xx",
                getString(StringRes.savingsLabel),
                yearlyRoot,
                new PriceOption.SelectListener() {
                    @Override
                    public void onSelect() {
                        selectOption(1);
                    }
                }
        );

        View lifetimeRoot = findViewById(ViewIds.lifetimeOptionRoot);

        this.lifetimeOption = new PriceOption(
                true,
                ColorRes.lifetimePrimary, DrawableRes.lifetimePrimary,
                ColorRes.lifetimeSecondary, DrawableRes.lifetimeSecondary,
                getString(StringRes.lifetimeTitle),
                "x.xx",
                getString(StringRes.lifetimeSubtitle),
                lifetimeRoot,
                new PriceOption.SelectListener() {
                    @Override
                    public void onSelect() {
                        selectOption(2);
                    }
                }
        );

        // Insertion order defines the 0, 1, 2 indexes used by selectOption and by the listeners
        // above.
        priceOptions = new ArrayList();
        priceOptions.add(monthlyOption);
        priceOptions.add(yearlyOption);
        priceOptions.add(lifetimeOption);
    }

    /**
     * Marks exactly the row at option as selected and clears the rest; an index outside 0 to 2
     * would leave every row unselected. The underline text is hidden only for lifetime (2) and
     * shown for the two subscriptions.
     */
    private void selectOption(int option) {
        this.selectedIndex = option;

        for (int index = 0; index < priceOptions.size(); index++) {
            if (index == option) {
                ((PriceOption) priceOptions.get(index)).setSelected(true);
            } else {
                ((PriceOption) priceOptions.get(index)).setSelected(false);
            }
        }

        if (option == 2) {
            this.underlineText.setVisibility(View.INVISIBLE);
        } else {
            this.underlineText.setVisibility(View.VISIBLE);
        }
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void onSubscribeClicked(View view) {
        // Sends 0, 1 or 2, so onPurchaseClicked goes to handleChoice rather than manualRestore.
        onPurchaseClicked(this.selectedIndex);
    }

    private void onRestoreClicked(View view) {
        // 3 is above the highest option index, which onPurchaseClicked treats as a restore
        // request.
        onPurchaseClicked(3);
    }

    // 0 and 1 are subscriptions, 2 is lifetime, anything higher restores purchases
    private void onPurchaseClicked(int option) {
        // If checkAvailability(true) returns false the tap is dropped without reloading or
        // remembering it.
        if (checkAvailability(true)) {
            if (pricesLoaded) {
                pendingAction = -1;
                // 0 to 2 are purchase choices; 3, from the restore button, goes to manualRestore.
                if (option <= 2) {
                    handleChoice(option);
                } else {
                    manualRestore();
                }
            } else {
                // billing data not loaded yet: remember the choice and reload
                pendingAction = option;
                loadPrices();
            }
        }
    }

    /**
     * 0 and 1 run the subscription flow; 2 runs restorePurchases, which ends in buying lifetime
     * when nothing is owned.
     */
    private void handleChoice(int option) {
        if (option <= 1) {
            handleSubscriptionChoice(option);
        } else {
            restorePurchases();
        }
    }

    /**
     * Runs three steps in sequence: connect, in-app prices, then subscription offers, each only if
     * the previous one succeeded. Every branch hides the progress dialog and unlocks, and any
     * failure also calls showFinishMessage(true). If tryLock fails, for example while another load
     * or purchase holds the lock, the method returns without loading.
     */
    private void loadPrices() {
        if (checkAvailability(false)) {
            if (!tryLock()) {
                return;
            }

            showProgressDialog();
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
                                        public void onResult(boolean detailsFound) {
                                            if (detailsFound) {
                                                // Set before hiding the dialog; this is the only
                                                // place pricesLoaded becomes true.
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

    /**
     * Maps option 1 to the "ic-pro-sub-year" base plan and any other value to "ic-pro-sub-mon",
     * then searches the loaded offers, e.g. option 0 returns the offer whose base plan id is
     * "ic-pro-sub-mon". Returns null when no offer has that id, in which case purchaseSubscription
     * does nothing.
     */
    private ProductDetails.SubscriptionOfferDetails findSubscriptionDetails(int option) {
        String productId = "ic-pro-sub-mon";
        if (option == 1) {
            productId = "ic-pro-sub-year";
        }

        for (int index = 0; index < subscriptionDetails.size(); index++) {
            ProductDetails.SubscriptionOfferDetails offer =
                    (ProductDetails.SubscriptionOfferDetails) subscriptionDetails.get(index);

            if (offer.getBasePlanId().equals(productId)) {
                return offer;
            }
        }

        return null;
    }

    /**
     * Queries offers for the subscription id; an empty list reports false and leaves the earlier
     * productDetails and subscriptionDetails untouched. A non-empty list reports true, replaces
     * both stored values and renders the subscription prices through runIfAlive.
     */
    private void loadSubscriptionDetails(BillingUtils.BooleanCallback callback) {
        getHelper().querySubscriptionOffers(BillingUtils.getSubscriptionId(), new BillingUtils.ProductDetailsCallback() {
            @Override
            public void onDetails(ProductDetails details, List offers) {
                if (offers.size() > 0) {
                    callback.onResult(true);

                    productDetails = details;
                    // Clearing before addAll keeps offers from an earlier load from piling up, so
                    // findSubscriptionDetails sees only the latest ones.
                    subscriptionDetails.clear();
                    subscriptionDetails.addAll(offers);

                    runIfAlive(new Runnable() {
                        @Override
                        public void run() {
                            showSubscriptionPrices(offers);
                        }
                    });
                } else {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Asks billing for the product ids that EntitlementStore returns and receives a map of id to
     * price text; an empty map reports false, otherwise the lifetime price is rendered through
     * runIfAlive.
     */
    private void loadProductPrices(BillingUtils.BooleanCallback callback) {
        List productIds = EntitlementStore.getProductIds(this.activity);

        getHelper().queryProductDetails(productIds, new BillingManager.OwnedProductsCallback() {
            @Override
            public void onProductsLoaded(HashMap productPrices) {
                if (productPrices.size() > 0) {
                    callback.onResult(true);

                    runIfAlive(new Runnable() {
                        @Override
                        public void run() {
                            showLifetimePrice(productPrices);
                        }
                    });
                } else {
                    callback.onResult(false);
                }
            }
        });
    }

    private void showLifetimePrice(HashMap productPrices) {
        // Appends the lifetime period label to the price text for "ic_pro_lifetime", e.g. "$9.99"
        // becomes "$9.99 / " followed by the lifetime period string.
        String formatted = productPrices.get("ic_pro_lifetime") + " / " + getString(StringRes.lifetimePeriod);
        this.lifetimeOption.setPrice(formatted);
    }

    /**
     * Dispatches each offer by base plan id; offers with other ids are ignored. The yearly branch
     * passes the whole list to the savings and monthly-equivalent helpers because both need the
     * monthly and yearly prices together.
     */
    private void showSubscriptionPrices(List offers) {
        for (int i = 0; i < offers.size(); i++) {
            ProductDetails.SubscriptionOfferDetails offer =
                    (ProductDetails.SubscriptionOfferDetails) offers.get(i);

            if (offer.getBasePlanId().equals("ic-pro-sub-mon")) {
                showMonthlyPrice(offer);
            } else if (offer.getBasePlanId().equals("ic-pro-sub-year")) {
                int savingsPercentage = computeYearlySavingsPercent(offers);
                String monthlyLabel = null;

                // The monthly-equivalent text is added only when AdHelper.isYearlySavingsEnabled
                // is true; otherwise it stays null and showYearlyPrice leaves it out.
                if (AdHelper.isYearlySavingsEnabled(this.activity)) {
                    monthlyLabel = formatMonthlyEquivalent(offers);
                }

                showYearlyPrice(offer, savingsPercentage, monthlyLabel);
            }
        }
    }

    private void showMonthlyPrice(ProductDetails.SubscriptionOfferDetails offer) {
        // Uses the first pricing phase's formatted price, e.g. "$5.99" becomes "$5.99 / " plus the
        // month label.
        String formatted = offer.getPricingPhases()
                .getPricingPhaseList()
                .get(0)
                .getFormattedPrice()
                + " / " + getString(StringRes.month);

        this.monthlyOption.setPrice(formatted);
    }

    /**
     * Builds the yearly price text and the savings subtitle. With price "$59.99", equivalent
     * "$5.00" and savings 17 the price reads "$59.99 / year (prefix $5.00 / month)" using the
     * localized labels, and the subtitle becomes the savings label followed by "17%".
     */
    private void showYearlyPrice(
            ProductDetails.SubscriptionOfferDetails offer,
            int savingsPercentage,
            String monthlyEquivalent
    ) {
        String formatted = offer.getPricingPhases()
                .getPricingPhaseList()
                .get(0)
                .getFormattedPrice()
                + " / " + getString(StringRes.year);

        // A null equivalent means the feature is off, so only the plain yearly price is shown.
        if (monthlyEquivalent != null) {
            formatted = formatted
                    + " (" + getString(StringRes.monthlyEquivalentPrefix)
                    + " " + monthlyEquivalent
                    + " / " + getString(StringRes.month)
                    + ")";
        }

        this.yearlyOption.setPrice(formatted);

        String subtitle = getString(StringRes.savingsLabel) + " " + savingsPercentage + "%";
        this.yearlyOption.setSubtitle(subtitle);
    }

    /**
     * Returns the yearly plan price divided by twelve, formatted in the yearly plan's currency. It
     * is only called from the yearly branch of showSubscriptionPrices, so a yearly offer is in the
     * list and currencyCode gets set.
     */
    private String formatMonthlyEquivalent(List offers) {
        String currencyCode = "";
        double yearlyMicros = 12.0;

        for (int i = 0; i < offers.size(); i++) {
            ProductDetails.SubscriptionOfferDetails offer =
                    (ProductDetails.SubscriptionOfferDetails) offers.get(i);

            if (offer.getBasePlanId().equals("ic-pro-sub-mon")) {
                offer.getPricingPhases()
                        .getPricingPhaseList()
                        .get(0)
                        .getPriceAmountMicros();
            } else if (offer.getBasePlanId().equals("ic-pro-sub-year")) {
                yearlyMicros = offer.getPricingPhases()
                        .getPricingPhaseList()
                        .get(0)
                        .getPriceAmountMicros();

                currencyCode = offer.getPricingPhases()
                        .getPricingPhaseList()
                        .get(0)
                        .getPriceCurrencyCode();
            }
        }

        // Micros are millionths of the currency unit: 59,990,000 / 12 / 1,000,000 = 4.999, which
        // the formatter prints with the currency's usual two decimals.
        double monthlyPrice = yearlyMicros / 12.0 / 1000000.0;

        Currency currency = Currency.getInstance(currencyCode);
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // The locale keeps only the device language, without a country, so number style follows
        // the language while setCurrency below picks the symbol.
        Locale localeForCurrency = new Locale(language);

        NumberFormat formatter = NumberFormat.getCurrencyInstance(localeForCurrency);
        formatter.setCurrency(currency);

        return formatter.format(monthlyPrice);
    }

    /**
     * Returns the yearly discount relative to twelve monthly payments, rounded to a whole percent.
     * With monthly 5,990,000 and yearly 59,990,000 micros: 59.99 / 71.88 = 0.8346, giving 16.54,
     * rounded to 17. If neither plan is in the list, the defaults give 1 - 12/12 = 0.
     */
    private int computeYearlySavingsPercent(List offers) {
        double monthlyMicros = 1.0;
        double yearlyMicros = 12.0;

        for (int i = 0; i < offers.size(); i++) {
            ProductDetails.SubscriptionOfferDetails offer =
                    (ProductDetails.SubscriptionOfferDetails) offers.get(i);

            if (offer.getBasePlanId().equals("ic-pro-sub-mon")) {
                monthlyMicros = offer.getPricingPhases()
                        .getPricingPhaseList()
                        .get(0)
                        .getPriceAmountMicros();
            } else if (offer.getBasePlanId().equals("ic-pro-sub-year")) {
                yearlyMicros = offer.getPricingPhases()
                        .getPricingPhaseList()
                        .get(0)
                        .getPriceAmountMicros();
            }
        }

        double percent = (1.0 - yearlyMicros / (monthlyMicros * 12.0)) * 100.0;
        // Math.round on a double returns a long, hence the cast back to int.
        return (int) Math.round(percent);
    }

    /**
     * Registers a one-shot in-app result callback that removes itself before reporting the status,
     * then starts the in-app restore. The callback is set before the request starts so the result
     * finds a listener.
     */
    private void queryInAppPurchases(BillingUtils.RestoreCallback callback) {
        getHelper().setCallback(new BillingManager.PurchaseResultCallback() {
            @Override
            public void onResult(int status, String sku) {
                getHelper().setCallback(null);
                callback.onRestoreResult(status);
            }
        });

        getHelper().restorePurchases();
    }

    /**
     * Same one-shot pattern as queryInAppPurchases, but through the subscription purchase listener
     * and restoreSubscription for the subscription id.
     */
    private void querySubscriptions(BillingUtils.RestoreCallback callback) {
        getHelper().setPurchaseListener(new BillingUtils.PurchaseCallback() {
            @Override
            public void onResult(int status, Purchase purchase, String productId) {
                getHelper().setPurchaseListener(null);
                callback.onRestoreResult(status);
            }
        });

        getHelper().restoreSubscription(BillingUtils.getSubscriptionId());
    }

    /**
     * Before buying it checks whether a subscription already exists; SubscriptionPurchaseCallback
     * receives that result and PurchaseRunnable either records the restored subscription or calls
     * purchaseSubscription(option). The lock taken here is released in PurchaseRunnable before
     * purchaseSubscription takes it again.
     */
    private void handleSubscriptionChoice(int option) {
        if (checkAvailability(true)) {
            if (!tryLock()) {
                return;
            }

            showProgressDialog();
            getHelper().setPurchaseListener(new SubscriptionPurchaseCallback(this, option));
            getHelper().restoreSubscription(BillingUtils.getSubscriptionId());
        }
    }

    /**
     * Holds one lock and dialog across two queries: subscription restore first, and only if its
     * status is not 2, the in-app restore. Status 2 from either shows the matching toast, sets
     * promoEnabled and finishes; if neither returns 2 it shows "no purchases found" and the screen
     * stays open.
     */
    private void manualRestore() {
        if (checkAvailability(true)) {
            if (!tryLock()) {
                return;
            }

            showProgressDialog();
            querySubscriptions(new BillingUtils.RestoreCallback() {
                @Override
                public void onRestoreResult(int restoreResult) {
                    // The dialog and lock are released inside runIfAlive on this path, and inside
                    // the nested callback on the other.
                    if (restoreResult == 2) {
                        runIfAlive(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                unlock();

                                Toast.makeText(activity, StringRes.subscriptionRestored, Toast.LENGTH_LONG).show();
                                PromoHelper.promoEnabled = true;
                                activity.finish();

                                AnalyticsLogger.logEvent(IcSubPromoActivity.this.analytics, "SubManualRestore");
                            }
                        });
                    } else {
                        IcSubPromoActivity.this.queryInAppPurchases(new BillingUtils.RestoreCallback() {
                            @Override
                            public void onRestoreResult(int restoreResult) {
                                runIfAlive(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        unlock();

                                        if (restoreResult == 2) {
                                            Toast.makeText(
                                                    activity,
                                                    StringRes.purchaseRestored,
                                                    Toast.LENGTH_LONG
                                            ).show();

                                            PromoHelper.promoEnabled = true;
                                            activity.finish();

                                            AnalyticsLogger.logEvent(
                                                    IcSubPromoActivity.this.analytics,
                                                    "IapManualRestore"
                                            );
                                        } else {
                                            Toast.makeText(
                                                    activity,
                                                    StringRes.noPurchasesFound,
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Serves the lifetime choice with three steps under one lock: subscription restore, then a
     * check of "ic_pro_lifetime", then purchaseLifetime if neither returns 2. A restored
     * subscription finishes without saving an entitlement; a restored lifetime purchase saves one.
     */
    private void restorePurchases() {
        if (checkAvailability(true)) {
            if (!tryLock()) {
                return;
            }

            showProgressDialog();
            querySubscriptions(new BillingUtils.RestoreCallback() {
                @Override
                public void onRestoreResult(int subscriptionRestoreResult) {
                    // Copied into a final local for the inner Runnable.
                    final int callbackResult = subscriptionRestoreResult;

                    runIfAlive(new Runnable() {
                        @Override
                        public void run() {
                            if (callbackResult == 2) {
                                hideProgressDialog();
                                unlock();

                                Toast.makeText(activity, StringRes.subscriptionRestored, Toast.LENGTH_LONG).show();
                                PromoHelper.promoEnabled = true;
                                activity.finish();

                                AnalyticsLogger.logEvent(IcSubPromoActivity.this.analytics, "SubAutoRestore");
                            } else {
                                // Registered before checkPurchase below so the in-app result
                                // reaches this callback, which removes itself before handling it.
                                getHelper().setCallback(new BillingManager.PurchaseResultCallback() {
                                    @Override
                                    public void onResult(int inAppResult, String sku) {
                                        getHelper().setCallback(null);

                                        runIfAlive(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                // The lock is released before purchaseLifetime runs,
                                                // so its tryLock can succeed.
                                                unlock();

                                                if (inAppResult == 2) {
                                                    Toast.makeText(
                                                            activity,
                                                            StringRes.purchaseRestored,
                                                            Toast.LENGTH_LONG
                                                    ).show();

                                                    // Lifetime entitlements are saved with 0 as the last
                                                    // argument, while the subscription paths use 1.
                                                    EntitlementStore.saveEntitlement(
                                                            activity,
                                                            false,
                                                            "ic_pro_lifetime",
                                                            0
                                                    );

                                                    PromoHelper.promoEnabled = true;
                                                    activity.finish();

                                                    AnalyticsLogger.logEvent(
                                                            IcSubPromoActivity.this.analytics,
                                                            "IapAutoRestore"
                                                    );
                                                } else {
                                                    purchaseLifetime();
                                                }
                                            }
                                        });
                                    }
                                });

                                getHelper().checkPurchase("ic_pro_lifetime");
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Starts the "ic_pro_lifetime" purchase with a one-shot result callback. Status 2 or 1 saves
     * the lifetime entitlement, sets promoEnabled and finishes with the restored or success toast;
     * 0 shows showFinishMessage(false) and logs a failure; any other status only closes the dialog
     * and releases the lock.
     */
    private void purchaseLifetime() {
        if (checkAvailability(true)) {
            if (!tryLock()) {
                return;
            }

            showProgressDialog();
            getHelper().setCallback(new BillingManager.PurchaseResultCallback() {
                @Override
                public void onResult(int result, String sku) {
                    getHelper().setCallback(null);

                    runIfAlive(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            unlock();

                            if (result == 2) {
                                Toast.makeText(activity, StringRes.purchaseRestored, Toast.LENGTH_LONG).show();

                                EntitlementStore.saveEntitlement(
                                        activity,
                                        false,
                                        "ic_pro_lifetime",
                                        0
                                );

                                PromoHelper.promoEnabled = true;
                                activity.finish();

                                AnalyticsLogger.logEvent(
                                        IcSubPromoActivity.this.analytics,
                                        "IapAutoRestore"
                                );
                            } else if (result == 1) {
                                Toast.makeText(activity, StringRes.purchaseSuccessful, Toast.LENGTH_LONG).show();

                                EntitlementStore.saveEntitlement(
                                        activity,
                                        false,
                                        "ic_pro_lifetime",
                                        0
                                );

                                PromoHelper.promoEnabled = true;
                                activity.finish();

                                AnalyticsLogger.logEvent(
                                        IcSubPromoActivity.this.analytics,
                                        "IapPurchaseOk"
                                );
                            } else if (result != 3 && result == 0) {
                                showFinishMessage(false);

                                AnalyticsLogger.logEvent(
                                        IcSubPromoActivity.this.analytics,
                                        "IapPurchaseFail"
                                );
                            }
                        }
                    });
                }
            });

            getHelper().purchaseProductById("ic_pro_lifetime");
            // The start event is logged right after the purchase request, before its result
            // arrives.
            AnalyticsLogger.logEvent(analytics, "IapPurchaseStart");
        }
    }

    /**
     * Package-private and final so PurchaseRunnable can call it. If findSubscriptionDetails
     * returns null nothing is shown and no lock is taken, so there is nothing to release. Success
     * with status 2 or 1 saves an entitlement with 1 as the last argument under the product id
     * reported by billing.
     */
    final void purchaseSubscription(int option) {
        ProductDetails.SubscriptionOfferDetails offer = findSubscriptionDetails(option);

        if (offer != null) {
            if (!checkAvailability(true)) {
                return;
            }

            if (!tryLock()) {
                return;
            }

            showProgressDialog();
            getHelper().setCallback(new BillingManager.PurchaseResultCallback() {
                @Override
                public void onResult(int result, String productId) {
                    getHelper().setCallback(null);

                    runIfAlive(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            unlock();

                            if (result == 2) {
                                String successMessage = activity.getString(StringRes.subscriptionRestored);
                                Toast.makeText(activity, successMessage, Toast.LENGTH_LONG).show();

                                EntitlementStore.saveEntitlement(
                                        activity,
                                        false,
                                        productId,
                                        1
                                );

                                PromoHelper.promoEnabled = true;
                                activity.finish();

                                AnalyticsLogger.logEvent(
                                        IcSubPromoActivity.this.analytics,
                                        "SubAutoRestore"
                                );
                            } else if (result == 1) {
                                Toast.makeText(activity, StringRes.purchaseSuccessful, Toast.LENGTH_LONG).show();

                                EntitlementStore.saveEntitlement(
                                        activity,
                                        false,
                                        productId,
                                        1
                                );

                                PromoHelper.promoEnabled = true;
                                activity.finish();

                                AnalyticsLogger.logEvent(
                                        IcSubPromoActivity.this.analytics,
                                        "SubPurchaseOk"
                                );
                            } else if (result != 3 && result == 0) {
                                showFinishMessage(false);

                                AnalyticsLogger.logEvent(
                                        IcSubPromoActivity.this.analytics,
                                        "SubPurchaseFail"
                                );
                            }
                        }
                    });
                }
            });

            // Needs productDetails from loadSubscriptionDetails together with the offer found
            // above.
            getHelper().launchSubscriptionPurchase(productDetails, offer);
            AnalyticsLogger.logEvent(analytics, "SubPurchaseStart");
        }
    }

    /**
     * Consumes all purchases through the billing helper; whatever status comes back, it shows
     * "Purchases cleared" and finishes.
     */
    private void clearPurchases() {
        if (checkAvailability(true)) {
            if (!tryLock()) {
                return;
            }

            showProgressDialog();
            getHelper().setCallback(new BillingManager.PurchaseResultCallback() {
                @Override
                public void onResult(int status, String sku) {
                    getHelper().setCallback(null);

                    runIfAlive(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            unlock();

                            Toast.makeText(activity, "Purchases cleared", Toast.LENGTH_LONG).show();
                            activity.finish();
                        }
                    });
                }
            });

            getHelper().consumeAllPurchases();
        }
    }

}
