package com.obletix.ads.ui;

import billing.BillingUtils;

import com.android.billingclient.api.Purchase;

class SubscriptionPurchaseCallback
        implements BillingUtils.PurchaseCallback {
    final IcSubPromoActivity owner;
    final int option;

    SubscriptionPurchaseCallback(IcSubPromoActivity activity, int i) {
        owner = activity;
        option = i;
    }

    @Override
    public void onResult(int res, Purchase purchase, String productId) {
        owner.getHelper().setPurchaseListener(null);
        owner.runIfAlive(new PurchaseRunnable(this, res, productId));
    }

}
