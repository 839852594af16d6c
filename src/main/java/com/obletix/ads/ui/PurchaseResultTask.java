package com.obletix.ads.ui;

import analytics.AnalyticsLogger;

import android.widget.Toast;

import billing.EntitlementStore;

import res.StringRes;

import ads.helper.PromoHelper;

/**
 * Runs on the UI thread after a subscription query. Status 2 records the found product and
 * closes; any other status starts a purchase for the handler's plan.
 */
class PurchaseResultTask implements Runnable {
    final PurchaseResultHandler handler;
    final int status;
    final String productId;

    @Override
    public void run() {
        handler.activity.hideProgressDialog();
        // Unlocking before purchaseSubscription matters, since that method takes the lock again.
        handler.activity.unlock();

        if (status == 2) {
            Toast.makeText(handler.activity.hostActivity, StringRes.purchaseRestored, Toast.LENGTH_LONG).show();
            EntitlementStore.saveEntitlement(handler.activity.hostActivity, false, productId, 1);
            PromoHelper.promoEnabled = true;
            handler.activity.finish();
            AnalyticsLogger.logEvent(handler.activity.analytics, "SubAutoRestore");
        } else {
            handler.activity.purchaseSubscription(handler.action);
        }
    }

    PurchaseResultTask(PurchaseResultHandler handler, int status, String productId) {
        this.handler = handler;
        this.status = status;
        this.productId = productId;
    }
}
