package billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import app.media.Preferences;

/**
 * Keeps on the device what the user owns: the free flag, the product and its type.
 */
public abstract class EntitlementStore {

    private static final String freeUser = "entitlementFree";
    private static final String productId = "entitlementProduct";

    private static SharedPreferences getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * type: 0 a one-time purchase, 1 a subscription.
     */
    public static void saveEntitlement(Context context, boolean free, String product, int type) {
        getSettings(context).edit().putBoolean(freeUser, free).putString(productId, product).commit();
        Preferences.setAccessType(context, type);
    }

    public static boolean isEntitled(Context context) {
        return !getSettings(context).getBoolean(freeUser, true);
    }

    public static boolean hasActiveSubscription(Context context) {
        return isEntitled(context) && Preferences.getAccessType(context) == 1;
    }

    /**
     * The in-app products: the three tiers and the lifetime version.
     */
    public static List<String> getProductIds(Context context) {
        return Arrays.asList("ic_pro", "ic_pro_tip_1", "ic_pro_tip_2", "ic_pro_lifetime");
    }

    /**
     * Checks the in-app purchases; the listener gets 2 when one is owned.
     */
    public static void checkEntitlement(Activity activity, final BillingManager2 billingManager, final BillingManager.BillingListener listener) {
        billingManager.setCallback(new BillingManager.PurchaseResultCallback() {
            @Override
            public void onResult(int status, String sku) {
                billingManager.setCallback(null);
                listener.onBillingResult(status);
            }
        });
        billingManager.restorePurchases();
    }
}
