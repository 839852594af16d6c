/*
 * One test feeds BillingConnectionListener a BILLING_UNAVAILABLE setup result. It checks that the
 * waiting callback hears false exactly once and that the manager stays unconnected.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The store's setup answer reaches the waiting callback whether it succeeds or not. */
@RunWith(RobolectricTestRunner.class)
public class BillingConnectionListenerTest {

    @Test
    public void aFailedSetupReachesTheCallback() {
        final List<Boolean> answers = new ArrayList<>();
        // The activity is built but never created or started.
        BillingManager2 manager = new BillingManager2(Robolectric.buildActivity(android.app.Activity.class).get());
        // Each answer is recorded, so both how many arrive and which value they carry can be
        // checked.
        BillingManager.SubscriptionQueryCallback callback = ok -> answers.add(ok);
        new BillingConnectionListener(manager, callback).onBillingSetupFinished(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build());
        assertEquals(Arrays.asList(false), answers);
        assertFalse(manager.connected);
    }
}
