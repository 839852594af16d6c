/*
 * Wraps a Play Billing client for one activity: it connects on demand, loads in-app product
 * details and subscription offers, launches purchase flows, checks or restores owned purchases,
 * and consumes them. The restore and consume operations go through connect, which reuses the
 * client built by getBillingClient and calls back once ready. Results reach the app as integer
 * codes through the PurchaseResultCallback or PurchaseCallback set beforehand. Purchase updates
 * from the client flow into onPurchasesUpdated, which reports the outcome and passes each purchase
 * to acknowledgePurchase. The active, connected, pendingPurchase and reconnectCount fields are
 * shared with the connection listener and decide when destroy may end the connection.
 */
package billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BillingManager2 {

    /**
     * Package-private so BillingConnectionListener can log under the same tag.
     */
    String logTag = "ZomboBilling";
    private Activity activity;
    private BillingClient billingClient;
    /**
     * productDetailsMap holds in-app ProductDetails keyed by product id; queryProductDetails fills
     * it and purchaseProductById reads it.
     */
    private HashMap productDetailsMap,subscriptionOffersCache ;
    // result codes: 0 failure / not purchased, 1 success, 2 purchased / already owned, 3 canceled, -1 not connected
    private BillingManager.PurchaseResultCallback callback;
    /**
     * Receives the results of restoreSubscription, together with the matching Purchase and product
     * id.
     */
    private BillingUtils.PurchaseCallback purchaseListener;

    /**
     * Set when acknowledgePurchase sees a PENDING purchase and cleared when it acknowledges a
     * PURCHASED one; destroy skips ending the connection while it is true.
     */
    private boolean pendingPurchase;

    /**
     * active turns false in destroy and stops the listener from reporting or reconnecting;
     * connected records a successful setup so connect can skip startConnection.
     */
    boolean active,connected;
    /**
     * Counts automatic reconnects made by the listener; it is only reset at construction, so the
     * limit of five applies for the object's whole life.
     */
    int reconnectCount = 0;


    /**
     * Starts active and disconnected; the billing client itself is only created later, by
     * getBillingClient.
     */
    public BillingManager2(Activity activity) {
        this.activity = activity;
        this.active = true;
        this.productDetailsMap = new HashMap<>();
        this.callback = null;
        this.reconnectCount = 0;
        this.pendingPurchase = false;

        this.productDetailsMap = new HashMap();
        this.subscriptionOffersCache = new HashMap();
        this.connected = false;
    }
    /**
     * Scans the purchases returned to checkPurchase for one in the PURCHASED state whose product
     * list contains skuToCheck. A match reports 2 with the id; otherwise 0 is reported, and a
     * non-OK response also counts as not purchased. For example, purchases A(PURCHASED, [x]) and
     * B(PENDING, [y]) with skuToCheck y report 0, because B is skipped by its state.
     */
    private void handlePurchaseQueryResult(String skuToCheck, BillingResult billingResult, List list){
        Log.i(logTag, "checkPurchase (billingResult.getResponseCode(): " + billingResult.getResponseCode());
        boolean isPurchased = false;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.i(logTag, "checkPurchase list.size(): " + list.size());
            for (Object obj : list) {
                Purchase purchase = (Purchase) obj;

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.i(logTag, "purchase.getPurchaseState(): " + purchase.getPurchaseState());
                    Iterator products = purchase.getProducts().iterator();
                    while (products.hasNext()) {
                        String sku = (String) products.next();

                        Log.i(logTag, "checkPurchase callBack skuToCheck: " + skuToCheck);
                        Log.i(logTag, "checkPurchase callBack sku: " + sku);
                        if (skuToCheck.equals(sku)) {
                            if (callback != null) {
                                callback.onResult(2, skuToCheck);
                                isPurchased = true;
                            }
                            break;
                        }
                    }
                }
            }
        }
        if (isPurchased == false) {
            if (callback != null) {
                callback.onResult(0, null);
            }
        }
    }
    /**
     * Handles every purchase update from the client. Code 0 (OK) reports 1 with the first product
     * of the first purchase, then passes each purchase to acknowledgePurchase. Code 7 (item
     * already owned) reports 2, code 1 (user canceled) reports 3, and any other code reports 0.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List list) {
        int billingResponseCode = billingResult.getResponseCode();
        Log.i(logTag, "billingResponseCode: " + billingResponseCode);
        if (billingResponseCode == 0) {
            if (callback != null) {
                // The id is null when the list is null or empty, so the callback must accept a
                // null product.
                callback.onResult(1, list != null && !list.isEmpty() ? ((Purchase) list.get(0)).getProducts().get(0) : null);
            }
            if (list != null) {
                Iterator it2 = list.iterator();
                while (it2.hasNext()) {
                    acknowledgePurchase((Purchase) it2.next());
                }
            }
        } else if (billingResponseCode == 7) {
            if (callback != null) {
                callback.onResult(2, null);
            }
        } else if (billingResponseCode == 1) {
            if (callback != null) {
                callback.onResult(3, null);
            }
        } else {
            if (callback != null) {
                callback.onResult(0, null);
            }
        }
    }
    /**
     * Opens the Play purchase screen for a single product without an offer token, the form used
     * for the in-app products kept in productDetailsMap.
     */
    private void launchPurchaseFlow(ProductDetails productDetails) {
        List productDetailsParamsList = new ArrayList();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        this.billingClient.launchBillingFlow(this.activity, billingFlowParams);
    }
    /**
     * Consumes the purchase by its token asynchronously; onConsumeResponse only logs the outcome,
     * so callers get no result for each purchase.
     */
    private void consumePurchase(Purchase purchase) {
        Log.i(logTag, "testConsumePurchase()");
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                BillingManager2.this.onConsumeResponse(billingResult, purchaseToken);
            }
        };
        this.billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }
    /**
     * Acknowledges a purchase in state 1 (PURCHASED) and clears pendingPurchase. A purchase in
     * state 2 (PENDING) only sets pendingPurchase, and null or any other state does nothing.
     */
    private void acknowledgePurchase(Purchase purchase) {
            Log.i(logTag, "acknowledgePurchase()");
            if (purchase != null) {
                int purchaseState = purchase.getPurchaseState();
                Log.i(logTag, "acknowledgePurchase getPurchaseState() " + purchaseState);
                if (purchaseState == 1) {
                    String purchaseToken = purchase.getPurchaseToken();
                    AcknowledgePurchaseParams acknowledgePurchaseParamsBuild = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            onAcknowledgeResponse(billingResult);
                        }
                    };
                    this.billingClient.acknowledgePurchase(acknowledgePurchaseParamsBuild, acknowledgePurchaseResponseListener);
                    Log.i(logTag, "billingClient.acknowledgePurchase()");
                    // Cleared as soon as the asynchronous request is sent, not when
                    // onAcknowledgeResponse runs.
                    this.pendingPurchase = false;
                    Log.i(logTag, "isPendingPurchase = false");
                    // If destroy was called earlier while a purchase was pending, this calls
                    // destroy again so the client can be ended now that nothing is pending.
                    disconnectIfInactive();
                } else if (purchaseState == 2) {
                    this.pendingPurchase = true;
                    Log.i(logTag, "isPendingPurchase = true");
                }
            }
    }
    private void disconnectIfInactive() {
            if (!this.active) {
                destroy();
            }
    }
    /**
     * queryProductDetails must have loaded the id first; an unknown id reports 0 instead of
     * launching a flow.
     */
    public void purchaseProductById(String productId) {
        ProductDetails productDetails;
        productDetails = (ProductDetails) this.productDetailsMap.get(productId);
        if (productDetails != null) {
            launchPurchaseFlow(productDetails);
            return;
        }
        if (callback != null) {
            callback.onResult(0, null);
        }
    }
    /**
     * Launches the subscription flow for one product, using the offer token of the chosen offer,
     * such as one of the offers passed to the ProductDetailsCallback by querySubscriptionOffers.
     */
    public void launchSubscriptionPurchase(ProductDetails productDetails,ProductDetails.SubscriptionOfferDetails selectedOffer) {

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(selectedOffer.getOfferToken())
                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        billingClient.launchBillingFlow(activity, billingFlowParams);
    }
    /**
     * Requests details for the given ids as in-app products and gives the callback a map from
     * product id to formatted one-time price. A non-empty response replaces productDetailsMap, so
     * ids missing from it can no longer be bought through purchaseProductById. An empty response
     * leaves the map as it was and delivers an empty price map.
     */
    public void queryProductDetails(List productIds, final BillingManager.OwnedProductsCallback ownedProductsCallback) {
        Log.i(logTag, "showProducts");
        getBillingClient();
        List productList = new ArrayList();
        Iterator it = productIds.iterator();
        while (it.hasNext()) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId((String) it.next()).setProductType(BillingClient.ProductType.INAPP).build());
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {

            public void onProductDetailsResponse(BillingResult billingResult, List result) {
                Log.i(logTag, "onProductDetailsResponse list.size= " + result.size());
                HashMap productPrices = new HashMap();
                if (result.size() > 0) {
                    productDetailsMap.clear();
                    for (int i = 0; i < result.size(); i++) {
                        ProductDetails productDetails = (ProductDetails) result.get(i);
                        String productId = productDetails.getProductId();

                        productDetailsMap.put(productId,productDetails);

                        productPrices.put(productId, productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    }
                }
                ownedProductsCallback.onProductsLoaded(productPrices);
            }
        });

    }

    /**
     * Requests the given product as a subscription and hands the callback its ProductDetails with
     * only the offers that BillingUtils.isOfferCompatible accepts; pricing phases are only logged.
     * An empty response calls back with null and an empty list, and a non-empty response without
     * the id does not call back at all.
     */
    public void querySubscriptionOffers(final String productId, final BillingUtils.ProductDetailsCallback detailsCallback) {

        List productList = new ArrayList();
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult billingResult, List result) {
                if (result.size() > 0) {
                    subscriptionOffersCache.clear();
                    List selectedSubscriptionOfferDetails = new ArrayList();

                    for (int i = 0; i < result.size(); i++) {
                        ProductDetails productDetails = (ProductDetails) result.get(i);
                        if (productDetails.getProductId().equals(productId)){
                            // The List of SubscriptionOfferDetails you may need is here
                            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                            // getSubscriptionOfferDetails may return null, in which case the
                            // callback receives an empty offer list.
                            if (subscriptionOfferDetailsList != null) {
                                for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOfferDetailsList) {
                                    Log.i(logTag, "New Plan");
                                    Log.i(logTag, "getOfferId: "+offerDetails.getOfferId());
                                    Log.i(logTag, "getOfferToken: "+offerDetails.getOfferToken());
                                    Log.i(logTag, "getBasePlanId: "+offerDetails.getBasePlanId());
                                    Log.i(logTag, "getOfferTags: "+offerDetails.getOfferTags());
                                    Log.i(logTag, "isOfferCompatible: "+BillingUtils.isOfferCompatible(offerDetails));

                                    if (BillingUtils.isOfferCompatible(offerDetails)) {
                                        selectedSubscriptionOfferDetails.add(offerDetails);
                                    }
                                    for (ProductDetails.PricingPhase pricingPhase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                                        Log.i(logTag, "New Offer");
                                        Log.i(logTag, "getFormattedPrice: "+pricingPhase.getFormattedPrice());
                                        Log.i(logTag, "getPriceAmountMicros: "+pricingPhase.getPriceAmountMicros());
                                        Log.i(logTag, "getBillingPeriod: "+pricingPhase.getBillingPeriod());
                                        Log.i(logTag, "getRecurrenceMode: "+pricingPhase.getRecurrenceMode());
                                        Log.i(logTag, "getPriceCurrencyCode: "+pricingPhase.getPriceCurrencyCode());
                                    }

                                }
                            }

                            detailsCallback.onDetails(productDetails,selectedSubscriptionOfferDetails);
                        }
                    }
                }
                else {
                    detailsCallback.onDetails(null,new ArrayList<>());
                }

            }
        });
    }

    /**
     * Queries owned in-app purchases asynchronously and hands the result to
     * handlePurchaseQueryResult. It uses billingClient directly, so the client must already exist
     * and be connected, for example after connect has reported ready.
     */
    public void checkPurchase(final String skuToCheck) {

        Log.i(logTag, "checkPurchase skuToCheck: " + skuToCheck);

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        this.billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                        handlePurchaseQueryResult(skuToCheck,billingResult,list);
                    }
                });
    }

    /**
     * Builds the client if needed. It then either reports ready at once when an earlier setup
     * succeeded, or starts a connection whose listener reports the outcome. With a null
     * queryCallback the connection is still started, but the listener leaves connected unchanged.
     */
    public void connect(final BillingManager.SubscriptionQueryCallback queryCallback) {
        Log.i(logTag, "connectGooglePlayBilling reconnectCount " + this.reconnectCount);
        getBillingClient();
        if (this.connected) {
            if (queryCallback != null) {
                queryCallback.onReady(true);
                return;
            }
            return;
        }
        this.billingClient.startConnection(new BillingConnectionListener(this,queryCallback));
    }
    /**
     * Marks the manager inactive at once. After two seconds, on a background thread, it drops the
     * result callback and ends the client connection, unless a purchase is pending. When that
     * purchase is later acknowledged, acknowledgePurchase calls destroy again.
     */
    public void destroy() {
        Log.i(logTag, "destroy");
        this.active = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                    if (!pendingPurchase) {
                        callback = null;
                        if (billingClient != null) {
                            billingClient.endConnection();
                            billingClient = null;
                            Log.i(logTag, " billingClient.endConnection()");
                        }
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }
    /**
     * Creates the client only once, with pending purchases enabled and onPurchasesUpdated as the
     * listener for all purchase updates; synchronized so concurrent callers share one instance.
     */
    public synchronized BillingClient getBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener((billingResult, list) -> {
                onPurchasesUpdated(billingResult, list);
            }).build();
        }
        return billingClient;
    }

    private void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        Log.i(logTag, "ConsumeResponseListener billingResult.getResponseCode(): " + billingResult.getResponseCode());
    }

    private void onAcknowledgeResponse(BillingResult billingResult) {
        Log.i(logTag, "Purchase acknowledged");
    }
    /**
     * Connects, then queries owned in-app purchases. It saves an entitlement for every product of
     * the first PURCHASED purchase and reports 2 with that purchase's last product id. A non-OK
     * result or no PURCHASED purchase reports 0, and a failed connection reports -1.
     */
    public void restorePurchases() {
        connect(new BillingManager.SubscriptionQueryCallback() {
            private void restoreFromQuery(BillingResult result, List purchases) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase p : (List<Purchase>) purchases) {
                        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                        String sku = null;
                        for (String s : p.getProducts()) {
                            sku = s;
                            Log.i(logTag, "restorePurchases callBack sku: " + s);
                            EntitlementStore.saveEntitlement(activity, false, s, 0);
                        }
                        if (callback != null) {
                            callback.onResult(2, sku);
                            // Returns after the first PURCHASED purchase, so later purchases are
                            // neither saved nor reported.
                            return;
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onResult(0, null);
                }
            }
            @Override
            public void onReady(boolean ok) {
                if (ok) {
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                            (result, list) -> this.restoreFromQuery(result, list)
                    );
                } else {
                    if (callback != null) {
                        callback.onResult(-1, null);
                    }
                }
            }
        });
    }
    /**
     * Connects, then queries owned subscriptions. For each PURCHASED purchase containing
     * productId, it saves an entitlement and reports 2 with the Purchase and id to
     * purchaseListener. No match reports 0 with nulls, and a failed connection reports -1.
     */
    public void restoreSubscription(final String productId) {
        connect(new BillingManager.SubscriptionQueryCallback() {
            private void handleSubscriptionQuery(String productId, BillingResult result, List purchases) {

                boolean isSubscribed = false;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase p : (List<Purchase>) purchases) {
                        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                        for (String s : p.getProducts()) {
                            if (!productId.equals(s)) continue;

                            EntitlementStore.saveEntitlement(activity, false, s, 1);

                            if (purchaseListener != null) {
                                purchaseListener.onResult(2, p, s);
                                isSubscribed = true;
                            }
                            break;
                        }
                    }
                }

                if (!isSubscribed) {
                    if (purchaseListener != null) {
                        purchaseListener.onResult(0, null,null);
                    }
                }

            }

            @Override
            public void onReady(boolean ok) {
                if (ok) {
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            (result, list) -> this.handleSubscriptionQuery(productId,result, list)
                    );
                } else {
                    if (purchaseListener != null) {
                        purchaseListener.onResult(-1, null, null);
                    }
                }
            }
        });
    }
    /**
     * Must be set before a purchase or query starts for its result to be received, since results
     * are dropped while it is null; destroy clears it.
     */
    public void setCallback(BillingManager.PurchaseResultCallback cb) {
        this.callback = cb;
    }
    /**
     * Only restoreSubscription reports to this listener.
     */
    public void setPurchaseListener(BillingUtils.PurchaseCallback listener) {
        this.purchaseListener = listener;
    }
    /**
     * Connects, then consumes every owned in-app purchase whatever its state, so those products
     * can be bought again. It reports 0 as soon as the consume requests are sent, not when they
     * finish, and reports -1 if the connection fails.
     */
    public void consumeAllPurchases() {
        connect(new BillingManager.SubscriptionQueryCallback() {
            private void handleOwnedPurchases(BillingResult result, List purchases) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase p : (List<Purchase>) purchases) {
                        consumePurchase(p);
                    }
                }
                if (callback != null) {
                    callback.onResult(0, null);
                }
            }
            @Override
            public void onReady(boolean ok) {
                if (ok) {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                    billingClient.queryPurchasesAsync(params, (result, list) -> this.handleOwnedPurchases(result, list));
                } else if (callback != null) {
                    callback.onResult(-1, null);
                }
            }
        });
    }
}
