/*
 * Receives connection events from the Play Billing client for a BillingManager2 and reports
 * readiness to the optional callback given to connect. Setup results are passed on only while the
 * manager is active. A dropped connection schedules a delayed reconnect until five retries have
 * been used, after which the callback is told the connection failed.
 */
package billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

class BillingConnectionListener implements BillingClientStateListener {
    final BillingManager2 manager;
    final BillingManager.SubscriptionQueryCallback callback;
    @Override
    public void onBillingServiceDisconnected() {
        Log.i(this.manager.logTag, "onBillingServiceDisconnected");
        // Once destroy has cleared active, disconnect events are ignored, so a torn-down manager
        // is never reconnected.
        if (this.manager.active) {
            // reconnectCount lives on the manager and is not reset here, so the five retries are
            // counted across every listener it creates.
            if (this.manager.reconnectCount < 5) {
                this.manager.reconnectCount++;
                new Thread(new ReconnectTask(this)).start();
            } else if (this.callback != null) {
                this.callback.onReady(false);
                this.manager.connected = false;
            }
        }
    }
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        Log.i(this.manager.logTag, "onBillingSetupFinished");
        if (this.manager.active) {
            boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            if (this.callback != null) {
                this.callback.onReady(ok);
                this.manager.connected = ok;
            }
        }
    }
    BillingConnectionListener(BillingManager2 manager,BillingManager.SubscriptionQueryCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }
}
