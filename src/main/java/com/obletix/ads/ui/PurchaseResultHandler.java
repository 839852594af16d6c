/*
 * Receives the answer to the subscription query that startPurchase starts. It clears the helper's
 * purchase listener, then hands the status, the product id and the stored plan to
 * PurchaseResultTask.
 */
package com.obletix.ads.ui;

import com.android.billingclient.api.Purchase;

import billing.BillingUtils;

class PurchaseResultHandler implements BillingUtils.PurchaseCallback {
    final IcSubPromoTestActivity activity;
    final int action;

    @Override
    public void onResult(int status, Purchase purchase, String productId) {
        activity.getHelper().setPurchaseListener(null); //PurchaseCallback reset
        activity.runIfAlive(new PurchaseResultTask(this, status, productId));
    }

    PurchaseResultHandler(IcSubPromoTestActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }
}
