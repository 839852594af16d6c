/*
 * One-shot listener for the subscription check in handleSubscriptionChoice: it removes itself from
 * the helper, then passes status and product id to PurchaseRunnable through runIfAlive.
 */
package com.obletix.ads.ui;

import billing.BillingUtils;

import com.android.billingclient.api.Purchase;

class SubscriptionPurchaseCallback
        implements BillingUtils.PurchaseCallback {
    final IcSubPromoActivity owner;
    final int option;

    SubscriptionPurchaseCallback(IcSubPromoActivity owner, int option) {
        this.owner = owner;
        this.option = option;
    }

    @Override
    public void onResult(int status, Purchase purchase, String productId) {
        owner.getHelper().setPurchaseListener(null);
        owner.runIfAlive(new PurchaseRunnable(this, status, productId));
    }

}
