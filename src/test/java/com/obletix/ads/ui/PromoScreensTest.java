/*
 * Robolectric tests that drive the promotion, subscription, test and interstitial screens, the
 * promo dialog on the main screen and the rewarded support ad, then check toasts, stored
 * entitlements and preferences. Each test starts from the state that freshStore sets up. Helpers
 * start screens and click views, then run the main looper until it is idle, so that posted work
 * has finished before anything is asserted. Ad tests poll in real time through waitFor. Several
 * tests read or set static fields (promoEnabled, promptDismissed, doInterstitialAd), so the order
 * of steps inside a test matters.
 */
package com.obletix.ads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.android.billingclient.api.BillingTestAccess;
import com.google.firebase.provider.FirebaseInitProvider;
import com.obletix.imagecombinersource.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ads.helper.FullScreenAdSwitcher;
import ads.helper.PromoHelper;
import app.media.Preferences;
import app.media.RatingPrompt;
import billing.EntitlementStore;
import res.StringRes;
import res.ViewIds;

/** The promotion and purchase screens, the promo dialog and the rewarded support ad. */
@RunWith(RobolectricTestRunner.class)
public class PromoScreensTest {

    /**
     * The application context that the stores and preferences are read through in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. Data consent is set to 1 and promoEnabled is cleared, so a test that
     * later sees promoEnabled true knows its own purchase or restore set it.
     */
    @Before
    public void freshStore() {
        BillingTestAccess.prepare(context);
        Preferences.setDataConsent(context, 1);
        PromoHelper.promoEnabled = false;
        Robolectric.setupContentProvider(FirebaseInitProvider.class); // as at the app's start
    }

    private static void idle() {
        // Runs every task already due on the main looper. Clicks and lifecycle calls often post
        // their work instead of running it at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // setup() takes the screen through create, start and resume and makes it visible, so its
        // views can be found and clicked.
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    private static void tap(Activity activity, int id) {
        // Assumes the id exists in the activity's current layout, because findViewById returns
        // null for an unknown id and the click would then throw.
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Polls the condition about every 100 ms of wall-clock time, idling the looper before each
     * check so that posted results can arrive. It returns true as soon as the condition holds and
     * false once millis have passed; with 13000 that is about 130 rounds. Any exception thrown by
     * the condition ends the wait.
     */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void promoShowsTierPricesAndUnpaidFlowsEndWithoutPro() {
        // Without a purchase, the three tiers show their default prices.
        IcPromoActivity promo = start(IcPromoActivity.class);
        View root = promo.getWindow().getDecorView();
        assertEquals("$3.99", text(root, ViewIds.icPriceText_tier0));
        assertEquals("$1.99", text(root, ViewIds.icPriceText_tier1));
        assertEquals("$4.99", text(root, ViewIds.icPriceText_tier2));

        // Buying tier 1 with no payment leaves the screen open and grants nothing, and the latest
        // dialog has already been dismissed.
        tap(promo, ViewIds.tier1);
        assertFalse(promo.isFinishing());
        assertFalse(EntitlementStore.isEntitled(promo));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The third tier acts as a restore here and finds nothing owned.
        tap(promo, ViewIds.tier3Layout);
        assertEquals(promo.getString(StringRes.restore_failed), toast());
        tap(promo, ViewIds.id_close);
        assertTrue(promo.isFinishing());
    }

    @Test
    public void adModeHoldsCloseUntilTheCountdownGrantsTheReward() throws Exception {
        // The "isAd" extra opens the same screen in its ad mode.
        Intent intent = new Intent(context, IcPromoActivity.class).putExtra("isAd", true);
        final IcPromoActivity promo = Robolectric.buildActivity(IcPromoActivity.class, intent).setup().get();
        // Clearing the reward first means the countdown has to earn it during this test.
        FullScreenAdSwitcher.getInstance(promo).setRewardEarned(false);
        // While the reward is not earned, neither close nor back may end the screen.
        tap(promo, ViewIds.id_close);
        promo.onBackPressed();
        assertFalse(promo.isFinishing());

        // The countdown runs in real time, so the test allows up to 13 seconds for it to grant the
        // reward.
        assertTrue(waitFor(() -> FullScreenAdSwitcher.getInstance(promo).isRewardEarned(), 13000));
        tap(promo, ViewIds.id_close);
        assertTrue(promo.isFinishing());
    }

    /** The card's colour as drawn, after checking that its texts stand out against it. */
    private static int readableCard(View card) {
        // The top-left pixel of the background bitmap stands for the whole card. The cast requires
        // the background to be a BitmapDrawable.
        int color = ((BitmapDrawable) card.getBackground()).getBitmap().getPixel(0, 0);
        for (int id : new int[]{ViewIds.priceOptionTitle, ViewIds.priceOptionPrice, ViewIds.priceOptionSubtitle}) {
            int text = ((TextView) card.findViewById(id)).getCurrentTextColor();
            // ColorUtils gives contrast ratios from 1 to 21, and each of the three texts must
            // reach at least 4.5 against the card.
            assertTrue(ColorUtils.calculateContrast(text, color) >= 4.5);
        }
        return color;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void subscriptionScreenShowsOffersSelectsCardsAndEndsUnpaid() {
        start(MainActivity.class); // reads the remote config defaults
        IcSubPromoActivity promo = start(IcSubPromoActivity.class);
        View monthly = promo.findViewById(ViewIds.monthlyOptionRoot);
        View yearly = promo.findViewById(ViewIds.yearlyOptionRoot);
        View lifetime = promo.findViewById(ViewIds.lifetimeOptionRoot);
        assertEquals("$1.99 / month", text(monthly, ViewIds.priceOptionPrice));
        // The monthly equivalent is 14.99 / 12 = 1.249, which is shown as $1.25.
        assertEquals("$14.99 / year (only $1.25 / month)", text(yearly, ViewIds.priceOptionPrice));
        // Twelve months at 1.99 cost 23.88; 1 - 14.99 / 23.88 = 0.372, which is shown as 37%.
        assertEquals("Save 37%", text(yearly, ViewIds.priceOptionSubtitle));
        assertEquals("$9.99 / lifetime", text(lifetime, ViewIds.priceOptionPrice));

        // Selecting a card changes its colour away from the card selected before it, and the texts
        // must stay readable in both colours.
        yearly.performClick();
        assertNotEquals(readableCard(yearly), readableCard(monthly));
        tap(promo, ViewIds.subscribeButton);
        lifetime.performClick();
        assertNotEquals(readableCard(lifetime), readableCard(yearly));
        // With the lifetime card selected, the underline text is hidden but keeps its space.
        assertEquals(View.INVISIBLE, promo.findViewById(ViewIds.underlineText).getVisibility());
        tap(promo, ViewIds.subscribeButton);
        assertFalse(promo.isFinishing());
        assertFalse(EntitlementStore.isEntitled(promo));

        // Restoring with nothing owned shows this toast instead of restore_failed.
        tap(promo, ViewIds.restoreButton);
        assertEquals(promo.getString(StringRes.noPurchasesFound), toast());
    }

    @Test
    public void testScreenAndInterstitialScreenWorkWhenStartedDirectly() throws Exception {
        IcSubPromoTestActivity test = start(IcSubPromoTestActivity.class);
        View root = test.getWindow().getDecorView();
        // This screen formats its prices without spaces, unlike the subscription screen.
        assertEquals("$1.99/Month", text(root, ViewIds.monthlyPriceText));
        assertEquals("$9.99/Lifetime", text(root, ViewIds.lifetimePriceText));
        tap(test, ViewIds.restoreButton);
        assertEquals(test.getString(StringRes.restoreFailed), toast());

        final InterstitialLaunchActivity launch = start(InterstitialLaunchActivity.class);
        // Started plainly, the launch screen finishes by itself within 2 seconds.
        assertTrue(waitFor(launch::isFinishing, 2000));
        // With the static flag set, the screen is already finishing right after setup and idle.
        InterstitialLaunchActivity.doInterstitialAd = true;
        assertTrue(start(InterstitialLaunchActivity.class).isFinishing());
    }

    @Test
    public void paidRestoreStoresTheEntitlementAndHidesTheBanner() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View banner = main.get().findViewById(ViewIds.premiumBanner);
        banner.performClick();
        // The banner does not open the promo screen itself; it starts an intent, and that intent
        // is reused below so the promo screen opens exactly as the banner asked.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(IcPromoActivity.class.getName(), intent.getComponent().getClassName());

        // The product is marked as owned before the screen is built, so the screen sees it from
        // the start.
        BillingTestAccess.own("ic_pro");
        IcPromoActivity promo = Robolectric.buildActivity(IcPromoActivity.class, intent).setup().get();
        idle();
        // With the product already owned, tapping tier 0 restores it instead of buying it, and the
        // screen closes.
        tap(promo, ViewIds.tier0);
        assertEquals(promo.getString(StringRes.purchase_restored), toast());
        assertTrue(promo.isFinishing());
        assertTrue(EntitlementStore.isEntitled(context));
        // A one-time product is stored as access type 0; the subscription test expects 1.
        assertEquals(0, Preferences.getAccessType(context));
        assertTrue(PromoHelper.promoEnabled);

        // Pausing and resuming the main screen makes it check the entitlement again, and the
        // banner is then removed from the layout.
        main.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void paidSubscriptionStoresItsProductAndType() {
        // The purchase flow for this subscription product is set to complete.
        BillingTestAccess.buyInFlow("ic_pro_sub", true);
        IcSubPromoActivity promo = start(IcSubPromoActivity.class);
        tap(promo, ViewIds.subscribeButton);
        assertEquals(promo.getString(StringRes.purchaseSuccessful), toast());
        // The product id is kept under "entitlementProduct" in the default shared preferences.
        assertEquals("ic_pro_sub", PreferenceManager.getDefaultSharedPreferences(context).getString("entitlementProduct", null));
        assertEquals(1, Preferences.getAccessType(context));
        assertTrue(EntitlementStore.hasActiveSubscription(context));
        assertTrue(PromoHelper.promoEnabled);
    }

    private static Dialog promoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that contains a skip button counts as the promo dialog. The ad
        // dialog, a progress dialog or none at all all give null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(ViewIds.skipButton) != null ? dialog : null;
    }

    /** One "due" moment: a rating prompt was dismissed and the main screen resumes. */
    private static Dialog resumeAfterPrompt(ActivityController<MainActivity> main) {
        // Each call sets the static flag and cycles pause and resume, which together count as one
        // due moment.
        RatingPrompt.promptDismissed = true;
        main.pause().resume();
        idle();
        return promoDialog();
    }

    @Test
    public void promoDialogComesEveryFourthDueTimeAndNotWithinAnHour() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first three due moments show nothing and only raise the count to 1, 2 and 3.
        for (int i = 1; i < 4; i++) {
            assertEquals(null, resumeAfterPrompt(main));
            assertEquals(i, Preferences.getPromoCount(context));
        }
        // The fourth due moment shows the dialog and resets the count to 0.
        Dialog dialog = resumeAfterPrompt(main);
        assertNotNull(dialog);
        assertEquals(0, Preferences.getPromoCount(context));
        dialog.findViewById(ViewIds.acceptButton).performClick();
        assertEquals(IcPromoActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // The reward time is set 3,000,000 ms ago, that is 50 minutes, which is still within an
        // hour.
        Preferences.setSupportRewardTime(context, System.currentTimeMillis() - 3_000_000L);
        // Inside that hour none of four due moments shows the dialog, and the count does not even
        // rise.
        for (int i = 0; i < 4; i++) {
            assertEquals(null, resumeAfterPrompt(main));
        }
        assertEquals(0, Preferences.getPromoCount(context));
    }

    @Test
    public void skipShowsTheRewardedAdAndStoresItsTimeOrSaysOffline() throws Exception {
        // Starting the count at 3 makes the first due moment show the dialog.
        Preferences.setPromoCount(context, 3);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        resumeAfterPrompt(main).findViewById(ViewIds.skipButton).performClick();
        // Waits up to 8 seconds for a showing dialog that is neither the promo dialog nor a
        // progress dialog; in this flow that can only be the ad itself.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && promoDialog() == null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 8000));
        ShadowDialog.getLatestDialog().onBackPressed(); // closes the ad
        idle();
        // Closing the ad stores the current time; the 60-second margin covers the time spent
        // loading.
        assertTrue(Math.abs(System.currentTimeMillis() - Preferences.getLastPromoTime(context)) < 60_000L);

        Preferences.setPromoCount(context, 3);
        // A reward time of 0 lies far outside the one-hour window, so the dialog can come again.
        Preferences.setSupportRewardTime(context, 0);
        Dialog dialog = resumeAfterPrompt(main);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the skip button cannot load the ad and asks through a message
        // dialog instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        dialog.findViewById(ViewIds.skipButton).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(StringRes.confirmMessage), message.getText().toString());
    }

    @Test
    public void theRewardedAdShowsOverTheScreenThatAsksAfterAnEarlierOneWasDestroyed() throws Exception {
        ActivityController<IcPromoActivity> first = Robolectric.buildActivity(IcPromoActivity.class).setup();
        // The ads are initialised while the first screen exists, and then that screen is
        // destroyed.
        FullScreenAdSwitcher.getInstance(first.get()).initAds();
        first.pause().stop().destroy();
        IcPromoActivity second = start(IcPromoActivity.class);
        FullScreenAdSwitcher ads = FullScreenAdSwitcher.getInstance(second);
        ads.initAds();
        assertTrue(waitFor(ads::isAdLoaded, 8000));
        ads.showAd();
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // The dialog wraps its context, so its base context must be the second, live screen and
        // not the destroyed one.
        assertEquals(second, ((android.content.ContextWrapper) ad.getContext()).getBaseContext());
    }
}
