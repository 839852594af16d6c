// Stand-in for the Google Play Billing library (not rebuilt here; no store on this machine): receives
// the answer of acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
