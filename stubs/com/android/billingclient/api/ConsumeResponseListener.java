// Stand-in for the Google Play Billing library (not rebuilt here; no store on this machine): receives
// the answer of consumeAsync.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
