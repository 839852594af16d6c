// Stand-in for the Google Play Billing library (not rebuilt here; no store on this machine): tells
// when the connection to the billing service is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
