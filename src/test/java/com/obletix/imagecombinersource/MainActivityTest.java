/*
 * Drives the main screen under Robolectric. Each test builds MainActivity through an
 * ActivityController, clicks its views or menu items, and reads what it launched from the activity
 * shadow's queue of started intents. All but the first test store a consent value beforehand, so
 * the consent screen is not the first intent in that queue. The first test leaves consent unset
 * and follows the consent screen through to the main screen's own restart. Pause then resume,
 * recreate and saved-state round trips are driven explicitly on the controller, because the
 * behaviour under test happens in those lifecycle steps.
 */
package com.obletix.imagecombinersource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obletix.ads.ui.IcPromoActivity;
import com.obletix.blend.ui.BlendImageActivity;
import com.obletix.collage.ui.CollageActivity;
import com.obletix.combiner.CombineEditorActivity;
import com.obletix.dataprotection.ConsentDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import ads.helper.PromoHelper;
import app.dialogs.ChoiceDialog;
import app.dialogs.OptionalChoiceSheet;
import app.dialogs.PickerDialog;
import app.media.Preferences;
import billing.EntitlementStore;
import res.ViewIds;

/**
 * The main screen's own jobs: consent at first start, its buttons, the overflow menu, the
 * premium banner and the camera file kept over a recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs create, start and resume through setup and returns the live instance. Callers store
     * consent first; otherwise the consent screen's intent would be the first one queued.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstStartOpensTheConsentScreenOnce() {
        // The controller is kept rather than just the instance, so that later pause and resume
        // calls act on this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // getNextStartedActivity removes the oldest recorded intent, so this is the first screen
        // the main screen launched by itself during setup.
        Intent consent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConsentDataActivity.class.getName(), consent.getComponent().getClassName());

        // The consent screen is built from the exact intent the main screen produced, so any
        // extras set by the caller reach it.
        ConsentDataActivity screen = Robolectric.buildActivity(ConsentDataActivity.class, consent).setup().get();
        screen.findViewById(ViewIds.consentAgreeButton).performClick();
        assertTrue(screen.isFinishing());

        // Consent changed: the main screen rebuilds itself on its next resume.
        controller.pause().resume();
        // The rebuild shows as two effects, checked in order: this instance is finishing, and a
        // new MainActivity intent is queued for it.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A separate instance built after consent was stored must start nothing, which shows that
        // the consent screen opens only on the first start.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(again.get()).getNextStartedActivity());

        // A later change in the settings rebuilds it once too.
        Preferences.setDataConsent(again.get(), 2);
        // Only the stored consent value changed between this pause and resume, so that change
        // alone is what makes the instance finish.
        again.pause().resume();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        // Storing 2 before the activity exists keeps the consent screen out of the queue, so each
        // later poll sees only what a click started.
        Preferences.setDataConsent(org.robolectric.RuntimeEnvironment.getApplication(), 2);
        MainActivity main = start();
        // The two arrays are parallel: index i pairs a button with the screen its click must
        // start. For example, index 1 is the collage button and CollageActivity.
        int[] buttons = {ViewIds.combineButton, ViewIds.collageButton, ViewIds.blendButton};
        Class<?>[] screens = {CombineEditorActivity.class, CollageActivity.class, BlendImageActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each poll removes one intent per click, which keeps the queue aligned with the loop
            // index.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // With no gallery preference stored, this button adds a fragment instead of starting an
        // activity. Executing pending transactions makes that fragment visible to getFragments
        // straight away.
        main.findViewById(ViewIds.chooseImageButton).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());

        // commit writes the preference synchronously, so the value is in place before the next
        // click reads it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(Preferences.galleryDefault, true).commit();
        main.findViewById(ViewIds.chooseImageButton).performClick();
        // The button now launches for a result, so the intent is read from the for-result queue
        // rather than the plain started queue.
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    }

    @Test
    public void overflowMenuItems() {
        Preferences.setDataConsent(org.robolectric.RuntimeEnvironment.getApplication(), 2);
        MainActivity main = start();
        // The share item yields an intent that carries the mail intent as its EXTRA_INTENT; that
        // inner intent is the one checked for the mailto: data.
        assertEquals(SettingsActivity.class.getName(), clickMenuItem(main, ViewIds.settingsItem).getComponent().getClassName());
        Intent mail = clickMenuItem(main, ViewIds.shareItem).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(Intent.ACTION_VIEW, clickMenuItem(main, ViewIds.privacyItem).getAction());

        // Help and about start no activity, so the returned intent is ignored and the latest alert
        // dialog is checked instead.
        clickMenuItem(main, ViewIds.helpItem);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        clickMenuItem(main, ViewIds.aboutItem);
        // The about message must contain the same version name that the settings screen shows in
        // its version summary.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("2.0403"));
    }

    /**
     * Opens the popup by clicking the overflow button, then calls the popup's item listener
     * directly with the item found by id. It returns the next started intent, which is null when
     * the item started nothing.
     */
    private Intent clickMenuItem(MainActivity main, int itemId) {
        main.findViewById(ViewIds.overflowButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void premiumBannerOpensThePromoAndHidesAfterAPurchase() {
        // Consent value 1 is stored here. Idling the main looper lets posted work run before the
        // banner and the ad views are read.
        Preferences.setDataConsent(org.robolectric.RuntimeEnvironment.getApplication(), 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View banner = controller.get().findViewById(ViewIds.premiumBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        android.view.ViewGroup ads = controller.get().findViewById(ViewIds.bannerContainer);
        // The banner container must hold exactly one child, and that child must be visible.
        assertEquals(1, ads.getChildCount());
        assertEquals(View.VISIBLE, ads.getChildAt(0).getVisibility());
        banner.performClick();
        assertEquals(IcPromoActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // An entitlement saved for ic_pro, together with promos switched on, is re-read on the
        // next resume.
        EntitlementStore.saveEntitlement(controller.get(), false, "ic_pro", 0);
        PromoHelper.promoEnabled = true;
        controller.pause().resume();
        // The banner reference taken before the purchase still applies, because pause and resume
        // reuse the same instance rather than recreating it.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(ViewIds.adContainer).getVisibility());
    }

    @Test
    public void cameraFileSurvivesRecreation() throws Exception {
        Preferences.setDataConsent(org.robolectric.RuntimeEnvironment.getApplication(), 2);
        // This first instance only supplies its cache directory. The restored instance is a
        // separate one, built from the hand-made bundle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle state = new Bundle();
        File photo = new File(controller.get().getCacheDir(), "Camera_test.jpg");
        // The file itself is never created; only its absolute path travels through the state under
        // the CameraFile key.
        state.putString("CameraFile", photo.getAbsolutePath());
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).setup(state);
        Bundle out = new Bundle();
        // saveInstanceState runs the activity's save path, so equal paths show the restored value
        // is written back unchanged.
        restored.saveInstanceState(out);
        assertEquals(photo.getAbsolutePath(), out.getString("CameraFile"));
    }

    @Test
    public void sheetsOpenAgainAndCloseWhenRecreatedWithoutTheirListener() {
        Preferences.setDataConsent(org.robolectric.RuntimeEnvironment.getApplication(), 2);
        // Each sheet is built with a null first argument and a listener that does nothing. A fresh
        // main screen per sheet keeps the three checks independent of one another.
        DialogFragment[] sheets = {PickerDialog.newInstance(null, i -> { }), ChoiceDialog.newInstance(null, i -> { }),
                OptionalChoiceSheet.newInstance(null, true, i -> { })};
        for (DialogFragment sheet : sheets) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            FragmentManager fragments = controller.get().getSupportFragmentManager();
            // Show, dismiss and show again under the same tag, executing pending transactions
            // after each step, checks that a dismissed sheet can be shown a second time.
            sheet.show(fragments, "sheet");
            fragments.executePendingTransactions();
            sheet.dismiss();
            fragments.executePendingTransactions();
            sheet.show(fragments, "sheet");
            fragments.executePendingTransactions();
            assertTrue(sheet.getDialog().isShowing());

            // The caller's listener does not survive a recreation: the sheet closes.
            controller.recreate();
            // Idling after recreate lets the sheet's own dismissal run before the lookup by tag.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("sheet"));
        }
    }
}
