package billing;

import java.util.HashMap;

/**
 * The callbacks through which BillingManager2 reports.
 */
public abstract class BillingManager {

    /**
     * status: 0 failure or not owned, 1 bought, 2 owned, 3 cancelled, -1 not connected.
     */
    public interface PurchaseResultCallback {
        void onResult(int status, String sku);
    }

    public interface SubscriptionQueryCallback {
        void onReady(boolean ok);
    }

    /**
     * The formatted price of each product id found.
     */
    public interface OwnedProductsCallback {
        void onProductsLoaded(HashMap productPrices);
    }

    /**
     * The status of an entitlement check, as in PurchaseResultCallback.
     */
    public interface BillingListener {
        void onBillingResult(int result);
    }
}
