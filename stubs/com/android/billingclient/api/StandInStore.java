// Stand-in for the Google Play Billing library (not rebuilt here; no store on this machine): the
// stand-in store behind BillingClient. Package-private on purpose: app code cannot reach it, only
// test code placed in the package com.android.billingclient.api.
//
// Catalogue: in-app products "ic_pro", "ic_pro_tip_1", "ic_pro_tip_2", "ic_pro_lifetime" (USD
// prices below); ANY subscription id has two base plans, "ic-pro-sub-mon" (P1M) and
// "ic-pro-sub-year" (P1Y, cheaper per month), each with no offer id and one pricing phase. Unknown
// in-app ids have no details.
//
// Ownership: nothing is owned unless a test adds product ids to ownedProducts. An owned id is
// reported by queryPurchasesAsync as a PURCHASED, acknowledged purchase of its type, and
// launchBillingFlow for it answers OK with that purchase; for any other id the flow answers
// USER_CANCELED (the user backed out). consumeAsync removes the id again. The type of an owned id
// is productTypes.get(id) if set, else INAPP for a catalogue in-app id, else SUBS.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class StandInStore {
    /** Product ids the user owns (test hook). */
    static final Set<String> ownedProducts = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** Optional product type (BillingClient.ProductType) of an owned id (test hook). */
    static final Map<String, String> productTypes = new ConcurrentHashMap<>();

    static final String MONTHLY_BASE_PLAN = "ic-pro-sub-mon";
    static final String YEARLY_BASE_PLAN = "ic-pro-sub-year";
    private static final String TOKEN_PREFIX = "stand-in-purchase-token:";
    private static final String CURRENCY = "USD";
    private static final int INFINITE_RECURRING = 1;

    /** In-app id -> price in micros. */
    private static final Map<String, Long> IN_APP_PRICES = new LinkedHashMap<>();

    static {
        IN_APP_PRICES.put("ic_pro", 3_990_000L);
        IN_APP_PRICES.put("ic_pro_tip_1", 1_990_000L);
        IN_APP_PRICES.put("ic_pro_tip_2", 4_990_000L);
        IN_APP_PRICES.put("ic_pro_lifetime", 9_990_000L);
    }

    private static final long MONTHLY_MICROS = 1_990_000L;
    private static final long YEARLY_MICROS = 14_990_000L;

    private StandInStore() {
    }

    /** Back to "nothing owned". */
    static void reset() {
        ownedProducts.clear();
        productTypes.clear();
    }

    static String typeOf(String productId) {
        String type = productTypes.get(productId);
        if (type != null) {
            return type;
        }
        return IN_APP_PRICES.containsKey(productId) ? BillingClient.ProductType.INAPP
                : BillingClient.ProductType.SUBS;
    }

    static String tokenFor(String productId) {
        return TOKEN_PREFIX + productId;
    }

    /** The owned product id a token stands for, or null. */
    static String ownedIdForToken(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX)) {
            return null;
        }
        String id = token.substring(TOKEN_PREFIX.length());
        return ownedProducts.contains(id) ? id : null;
    }

    static boolean owns(String productId) {
        return ownedProducts.contains(productId);
    }

    static List<Purchase> ownedPurchases(String productType, boolean acknowledged) {
        List<String> ids;
        synchronized (ownedProducts) {
            ids = new ArrayList<>(ownedProducts);
        }
        List<Purchase> purchases = new ArrayList<>();
        for (String id : ids) {
            if (typeOf(id).equals(productType)) {
                purchases.add(new Purchase(id, Purchase.PurchaseState.PURCHASED, tokenFor(id), acknowledged));
            }
        }
        return purchases;
    }

    /** Details of a product, or null when the store has none. */
    static ProductDetails details(String productId, String productType) {
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            Long micros = IN_APP_PRICES.get(productId);
            if (micros == null) {
                return null;
            }
            return new ProductDetails(productId, productType,
                    new ProductDetails.OneTimePurchaseOfferDetails(format(micros), micros, CURRENCY), null);
        }
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            return new ProductDetails(productId, productType, null, Arrays.asList(
                    plan(productId, MONTHLY_BASE_PLAN, MONTHLY_MICROS, "P1M"),
                    plan(productId, YEARLY_BASE_PLAN, YEARLY_MICROS, "P1Y")));
        }
        return null;
    }

    private static ProductDetails.SubscriptionOfferDetails plan(String productId, String basePlanId,
                                                                long micros, String period) {
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(format(micros), micros, CURRENCY,
                period, INFINITE_RECURRING);
        return new ProductDetails.SubscriptionOfferDetails(basePlanId, null,
                "stand-in-offer-token:" + productId + ":" + basePlanId,
                Collections.<String>emptyList(),
                new ProductDetails.PricingPhases(Collections.singletonList(phase)));
    }

    private static String format(long micros) {
        long cents = micros / 10_000L;
        return String.format(java.util.Locale.US, "$%d.%02d", cents / 100, cents % 100);
    }
}
