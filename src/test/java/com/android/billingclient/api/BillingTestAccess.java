package com.android.billingclient.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Test side of the billing stand-in: a device with Play services and a store where nothing is
 * owned, and the products a test makes owned.
 */
public final class BillingTestAccess {

    private BillingTestAccess() {
    }

    /** Play services installed, nothing owned. */
    public static void prepare(Context context) {
        StandInStore.reset();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    public static void own(String productId) {
        StandInStore.ownedProducts.add(productId);
    }

    /**
     * Owned, but listed by the purchase queries of the other type only: the check before a flow
     * finds nothing and the flow itself buys it.
     */
    public static void buyInFlow(String productId, boolean subscription) {
        own(productId);
        StandInStore.productTypes.put(productId,
                subscription ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS);
    }

    public static boolean owns(String productId) {
        return StandInStore.owns(productId);
    }
}
