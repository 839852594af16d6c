/*
 * Runs on the UI side after the subscription check started by handleSubscriptionChoice. Status 2
 * saves a subscription entitlement under the reported product id, sets promoEnabled and finishes;
 * any other status starts purchaseSubscription for the stored option.
 */
package com.obletix.ads.ui;

import analytics.AnalyticsLogger;

import android.widget.Toast;

import billing.EntitlementStore;

import ads.helper.PromoHelper;

import res.StringRes;

class PurchaseRunnable
        implements Runnable {
    final SubscriptionPurchaseCallback callback;
    final int result;
    final String productId;

    PurchaseRunnable(SubscriptionPurchaseCallback callback, int result, String productId) {
        this.callback = callback;
        this.result = result;
        this.productId = productId;
    }

    @Override
    public void run() {
        callback.owner.hideProgressDialog();
        // Releasing the lock first lets purchaseSubscription take it again with tryLock.
        callback.owner.unlock();

        if (result == 2) {
            Toast.makeText(callback.owner.activity, StringRes.purchaseRestored, Toast.LENGTH_LONG).show();

            EntitlementStore.saveEntitlement(
                    callback.owner.activity,
                    false,
                    productId,
                    1
            );

            PromoHelper.promoEnabled = true;
            callback.owner.finish();

            AnalyticsLogger.logEvent(callback.owner.analytics, "SubAutoRestore");
        } else {
            callback.owner.purchaseSubscription(callback.option);
        }

    }
}
