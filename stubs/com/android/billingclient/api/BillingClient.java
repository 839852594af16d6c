// Stand-in for the Google Play Billing library (not rebuilt here; no store on this machine): the
// client. Everything answers on the main thread, as the library does. startConnection always
// succeeds (OK). Product details come from StandInStore's catalogue. Nothing is ever bought:
// launchBillingFlow answers OK (the flow was "shown") and then tells the PurchasesUpdatedListener
// USER_CANCELED with a null list, as when the user backs out; queryPurchasesAsync lists nothing.
// Only test code can make a product owned (StandInStore.ownedProducts, package-private). Calls made
// while not connected answer SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs every call against StandInStore on the main looper instead of the Play service: connecting
 * always reports OK, and each async call checks the ready flag when it is made, not when its
 * answer is posted, so a call made just before endConnection still answers as connected.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private volatile boolean connecting;

    BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting && !ready) {
                    return; // endConnection came first
                }
                connecting = false;
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        connecting = false;
        ready = false;
    }

    /**
     * No purchase screen is ever shown, and only the first entry's product details are read; its
     * offer token is ignored, unlike the library, which uses it to pick the subscription offer.
     * The answer is USER_CANCELED with a null list unless StandInStore already owns the product,
     * which gives OK with one PURCHASED purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult launch;
        final BillingResult outcome;
        final List<Purchase> purchases;
        if (!ready) {
            launch = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
            outcome = launch;
            purchases = null;
        } else {
            ProductDetails details = params.getProductDetailsParamsList().get(0).getProductDetails();
            String productId = details.getProductId();
            launch = result(BillingResponseCode.OK, "");
            if (StandInStore.owns(productId)) {
                outcome = result(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(new Purchase(productId, Purchase.PurchaseState.PURCHASED,
                        StandInStore.tokenFor(productId), false));
            } else {
                outcome = result(BillingResponseCode.USER_CANCELED, "User canceled.");
                purchases = null;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases);
            }
        });
        return launch;
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        final boolean connected = ready;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onProductDetailsResponse(disconnected(), new ArrayList<ProductDetails>());
                    return;
                }
                List<ProductDetails> found = new ArrayList<>();
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    ProductDetails details = StandInStore.details(product.getProductId(), product.getProductType());
                    if (details != null) {
                        found.add(details);
                    }
                }
                listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final boolean connected = ready;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
                    return;
                }
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""),
                        StandInStore.ownedPurchases(params.getProductType(), true));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final boolean connected = ready;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String token = params.getPurchaseToken();
                if (!connected) {
                    listener.onConsumeResponse(disconnected(), token);
                    return;
                }
                String id = StandInStore.ownedIdForToken(token);
                if (id == null) {
                    listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned."), token);
                    return;
                }
                StandInStore.ownedProducts.remove(id);
                listener.onConsumeResponse(result(BillingResponseCode.OK, ""), token);
            }
        });
    }

    /**
     * Only checks that the token belongs to an owned product and records nothing, unlike the
     * library, which marks the purchase acknowledged.
     */
    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        final boolean connected = ready;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onAcknowledgePurchaseResponse(disconnected());
                    return;
                }
                if (StandInStore.ownedIdForToken(params.getPurchaseToken()) == null) {
                    listener.onAcknowledgePurchaseResponse(
                            result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned."));
                    return;
                }
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
            }
        });
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        /**
         * The context is only checked for null and then dropped, since this stub binds to no
         * service.
         */
        private Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(listener);
        }
    }
}
