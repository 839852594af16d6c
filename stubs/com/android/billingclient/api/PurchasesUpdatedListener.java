// Stand-in for the Google Play Billing library (not rebuilt here; no store on this machine): receives
// the outcome of a purchase flow (launchBillingFlow).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** @param purchases null unless the response code is OK */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
