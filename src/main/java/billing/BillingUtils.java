package billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The subscription's product id, the callbacks of the subscription flows and small billing steps.
 */
public abstract class BillingUtils {

    private static final String SUBSCRIPTION_ID = "ic_pro_sub";

    public interface PurchaseCallback {
        void onResult(int status, Purchase purchase, String productId);
    }

    public interface RestoreCallback {
        void onRestoreResult(int status);
    }

    public interface BooleanCallback {
        void onResult(boolean ok);
    }

    public interface ProductDetailsCallback {
        void onDetails(ProductDetails productDetails, List<ProductDetails.SubscriptionOfferDetails> offers);
    }

    public static String getSubscriptionId() {
        return SUBSCRIPTION_ID;
    }

    /**
     * Opens the store's page where the user manages the subscription.
     */
    public static void openSubscriptions(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku="
                + SUBSCRIPTION_ID + "&package=" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * Only the base plans are offered, not the special offers on top of them.
     */
    public static boolean isOfferCompatible(ProductDetails.SubscriptionOfferDetails offerDetails) {
        return offerDetails.getOfferId() == null;
    }

    /**
     * Checks whether the subscription is owned; the listener gets 2 when it is.
     */
    public static void checkPurchases(Activity activity, final BillingManager2 billingManager, final BillingManager.BillingListener listener) {
        billingManager.setPurchaseListener(new PurchaseCallback() {
            @Override
            public void onResult(int status, Purchase purchase, String productId) {
                billingManager.setPurchaseListener(null);
                listener.onBillingResult(status);
            }
        });
        billingManager.restoreSubscription(SUBSCRIPTION_ID);
    }
}
