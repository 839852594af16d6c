/*
 * Exercises the settings screen by clicking its preferences the way a user would, then checks the
 * stored preference, the dialog or toast shown, or the intent started. The @Before method opens a
 * fresh SettingsActivity, prepares BillingTestAccess on it, and keeps the framework
 * PreferenceFragment hosted in android.R.id.content. The click and latestMessage helpers and every
 * test share that fragment. Where a setting matters elsewhere, startMain builds a MainActivity so
 * the effect can be checked there: window flags, the gallery intent or the locale.
 */
package com.obletix.imagecombinersource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.billingclient.api.BillingTestAccess;
import com.obletix.dataprotection.ConsentDataActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.consent.ConsentUtils;
import app.media.AppInit;
import app.media.Preferences;
import billing.EntitlementStore;
import res.StringRes;
import res.ViewIds;

/** The settings screen's jobs, each as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Replaced by every openSettings call, including the extra call partway through the language
     * test.
     */
    private SettingsActivity settings;
    /**
     * A framework android.preference fragment, so it is looked up through getFragmentManager
     * rather than the support manager.
     */
    private PreferenceFragment fragment;

    @Before
    public void openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Billing is prepared only after setup, because it is handed the live activity.
        BillingTestAccess.prepare(settings);
        // The settings screen places its fragment directly in android.R.id.content, so that id
        // finds it.
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void idle() {
        // Runs every main-looper task that is due, so work posted by a click completes before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(String key) {
        Preference preference = fragment.findPreference(key);
        // Preference.performClick(PreferenceScreen) is not public API, so it is called by
        // reflection with the fragment's screen. This sends the click through the same listeners a
        // tap would reach.
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ClassParameter.from(PreferenceScreen.class, fragment.getPreferenceScreen()));
        idle();
    }

    private String latestMessage() {
        // Reads the message of the most recent alert dialog as plain text.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static MainActivity startMain() {
        // Stores consent value 1 so no consent screen interferes, builds a resumed MainActivity,
        // and drains the looper before returning it.
        Preferences.setDataConsent(org.robolectric.RuntimeEnvironment.getApplication(), 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void valueSettingsAreReadByTheScreensThatUseThem() {
        // Each click toggles its checkbox once. Afterwards fullscreen reads false and the gallery
        // preference reads true.
        click("fullScreenMode");
        click("galleryDefault");
        assertFalse(Preferences.isFullscreen(settings));
        assertTrue(Preferences.isGalleryPreferred(settings));

        MainActivity main = startMain();
        // Each flag is masked on its own: with fullscreen off, FLAG_FULLSCREEN must be clear and
        // FLAG_FORCE_NOT_FULLSCREEN must be set.
        int flags = main.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        // Because the gallery preference is true, the choose button starts ACTION_GET_CONTENT
        // directly.
        main.findViewById(ViewIds.chooseImageButton).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    }

    @Test
    public void languageIsStoredAndAppliedOnRestart() {
        click("memeLanguagePerf");
        // Picking list item 3 puts German in the dialog message. The positive button then stores
        // id 3, finishes settings and queues a restart intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(latestMessage().contains("German"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, Preferences.getLanguageId(settings));
        assertTrue(settings.isFinishing());
        assertNotNull(shadowOf(settings).getNextStartedActivity().getComponent());
        // A main screen started after the change runs with the language code de.
        assertEquals("de", startMain().getResources().getConfiguration().locale.getLanguage());

        // The first settings screen is finishing, so openSettings is called by hand for a new one,
        // whose list must reopen with item 3 checked.
        openSettings();
        click("memeLanguagePerf");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, list.getListView().getCheckedItemPosition());
        // Item 0 stores id 0, and the next main screen falls back to the language of
        // AppInit.defaultLocale.
        shadowOf(list).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Preferences.getLanguageId(settings));
        assertEquals(AppInit.defaultLocale.getLanguage(), startMain().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void consentIsStoredFromSettingsAndOnFirstStart() {
        // From settings, the consent screen gets EXTRA_FROM_SETTINGS as true. Declining there
        // stores status 2, counts one refusal and finishes that screen.
        click("gdprSet");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("EXTRA_FROM_SETTINGS", false));
        ConsentDataActivity consent = Robolectric.buildActivity(ConsentDataActivity.class, intent).setup().get();
        consent.findViewById(ViewIds.consentDeclineButton).performClick();
        assertEquals(2, Preferences.getConsentStatus(settings));
        assertEquals(1, Preferences.getNonConsentCount(settings));
        assertFalse(ConsentUtils.isConsentGiven(settings));
        assertTrue(consent.isFinishing());

        // Resetting the stored value to 0 makes the next main screen start with the consent screen
        // again.
        Preferences.setDataConsent(settings, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ConsentDataActivity.class.getName(), intent.getComponent().getClassName());
        consent = Robolectric.buildActivity(ConsentDataActivity.class, intent).setup().get();
        consent.findViewById(ViewIds.consentAgreeButton).performClick();
        assertTrue(ConsentUtils.isConsentGiven(settings));
        // The first resume after agreeing finishes the main screen and queues a new one. The
        // second resume starts nothing, so one change causes one rebuild.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void privacyPolicyOpensInABrowser() {
        click("privacyKey");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The privacy preference starts an ACTION_VIEW intent whose data is an https address.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://"));
    }

    @Test
    public void versionSummaryShowsNameAndCode() {
        // The summary is the version name followed by the version code in brackets.
        assertEquals("2.0403 (20403)", fragment.findPreference("appVersion").getSummary().toString());
    }

    @Test
    public void filenameSettingsOpenTheirScreen() {
        click("filenameSettingsKey");
        assertEquals(SettingsFilenameActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreFailsForAnUnpaidUserAndRestoresAPurchase() {
        // With nothing owned, restore shows the restore_failed message.
        click("manageSubs");
        assertEquals(settings.getString(StringRes.restore_failed), latestMessage());

        // Once ic_pro is owned, the same click shows purchase_restored and a help message. It also
        // stores the entitlement and access type 0, and switches the summary to the in-app text.
        BillingTestAccess.own("ic_pro");
        click("manageSubs");
        assertEquals(settings.getString(StringRes.purchase_restored), latestMessage());
        // The help text is read from the android.R.id.message view of the latest dialog of any
        // kind.
        TextView help = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(settings.getString(StringRes.restore_help_message), help.getText().toString());
        assertTrue(EntitlementStore.isEntitled(settings));
        assertEquals(0, Preferences.getAccessType(settings));
        assertEquals(settings.getString(StringRes.manage_subs_summary_iap), fragment.findPreference("manageSubs").getSummary().toString());
    }

    @Test
    public void restoreWithoutNetworkShowsTheToast() {
        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes restore end at the no_internet toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        click("manageSubs");
        assertEquals(settings.getString(StringRes.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearPurchasesConsumesWhatIsOwned() {
        BillingTestAccess.own("ic_pro");
        // The key is used with its spelling as it stands. The click consumes ic_pro, shows a toast
        // and finishes settings.
        click("cLearPurchases");
        assertFalse(BillingTestAccess.owns("ic_pro"));
        assertEquals("Purchases cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }
}
