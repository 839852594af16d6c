/*
 * Runs the home screen: buttons open the combine, collage and blend editors, and a chooser takes
 * an image from the camera, the gallery or a Pixabay search, crops it and passes the crop to the
 * sticker eraser. Picked images come back through onActivityResult by request code, then go
 * through handlePickedUri and startCrop. The cropper reports back through a static listener that
 * opens the eraser. Lifecycle callbacks drive consent and billing: onStart does one-time setup,
 * and onResume rechecks consent and applies promo or unlock flags set by other classes, which can
 * hide the premium banner. A support ad can follow a skipped promo, with a background thread
 * polling for it while a progress dialog is up; the two share state through volatile fields.
 */
package com.obletix.imagecombinersource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.media.ActivityHelper;
import media.ConfigStore;
import app.media.Constants;
import app.media.FileUtils;
import media.HelpNavigator;
import app.media.MediaUtils;
import app.media.PermissionHelper;
import app.media.Preferences;
import app.media.RatingPrompt;

import app.image.ToastUtils;
import app.blend.BlendImageHelper;
import app.consent.ConsentUtils;
import analytics.AnalyticsLogger;
import analytics.AdHelper;
import billing.BillingManager;
import billing.BillingUtils;
import billing.EntitlementStore;
import ads.helper.FullScreenAdSwitcher;
import ads.helper.PromoHelper;
import app.colorpicker.BackgroundTasks;
import pc.CollageHelper;
import sticker.CombineLineStore;
import app.media.DialogHelper;
import app.dialogs.PickerDialog;
import com.obletix.addons.DataExchangeCropper;
import prompts.PromptHelper;
import network.NetworkUtil;
import ads.AdAvailability;
import storage.CacheManager;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.obletix.combiner.CombineEditorActivity;
import com.obletix.pixabay.ui.PixabaySearchActivity;
import com.obletix.sticker.ui.StickerEraserActivity04;
import com.obletix.ui.BaseActivity;

import res.ColorRes;
import res.DrawableRes;
import res.LayoutIds;
import res.MenuIds;
import res.StringRes;
import res.ViewIds;

import java.io.File;

import launch.hooks.ActivityHook;
import launch.hooks.StartupHook;

public class MainActivity extends BaseActivity {
    private final static String TAG = "MainActivity";

    // State
    private Activity activity;
    /**
     * Written on the UI thread and read by the ad polling thread, so it is volatile. Null means no
     * dialog is up, and showProgress creates a dialog only when it is null.
     */
    private volatile ProgressDialog progressDialog;
    private Boolean featureEnabled;
    private boolean ready;
    /**
     * Becomes true once checkConsentChanged has either started the consent flow or recorded an
     * earlier answer. From then on, each resume compares consentGiven with the live consent state.
     */
    private boolean consentRequested;
    private boolean consentGiven;
    /**
     * Set in initState and cleared by the first onStart, so the startup work there runs once per
     * activity instance.
     */
    private boolean firstStart;
    /**
     * Target file for the camera photo, replaced on each launchCamera call and kept across
     * recreation under the "CameraFile" saved-state key.
     */
    private File cameraFile;
    /**
     * Loop condition of the polling thread in showSupportAd. It is cleared by the timeout, by a
     * loaded ad, by a missing dialog, and by the dialog's cancel and dismiss listeners.
     */
    private volatile boolean waitingForAd = false;
    /**
     * Milliseconds from System.currentTimeMillis, compared against the 15000 ms limit in the
     * polling loop.
     */
    private long waitStartTime = 0;

    // Banner UI
    private View bannerView;
    private ImageView bannerImage;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StartupHook.up(this);
        ActivityHook.attach(this);
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        AnalyticsLogger.getFirebaseAnalytics(this);
        activity = this;
        initWindow();
        setContentView(LayoutIds.activityMain);

        // initState must run before setupViews, which tests featureEnabled. That field is a
        // Boolean, so it would still be null and unboxing it would throw.
        initState();
        setupViews();
        initBannerAd();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Brings back the path stored by onSaveInstanceState, so loadCameraImage can still find
        // the photo if the activity was recreated while the camera app was open.
        String path = savedInstanceState.getString("CameraFile");
        if (path != null) {
            cameraFile = new File(path);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdHelper.checkRemoteConfig(activity);
        // A true result means the consent flow was just started or the activity is being
        // recreated, so the promo and prompt steps wait for a later resume.
        if (!checkConsentChanged()) {
            resumePendingUnlock();
            if (AdAvailability.isAdAvailable(activity)) {
                PromptHelper.showLater(activity);
            }
        }
        // Runs whatever the consent check returned, so a flag raised by PromoHelper still hides
        // the banner on this resume.
        applyPendingUnlock();
        BlendImageHelper.clearCacheAsync(activity);
        System.gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (cameraFile != null) {
            outState.putString("CameraFile", cameraFile.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again after every stop, so the flag limits the prompt, the billing checks
        // and the background setup to the first start.
        if (firstStart) {
            firstStart = false;
            showInitialPrompt();
            requestMediaPermissions();
            initBackgroundServices();
        }
    }

    // ---- Views ----

    private void initState() {
        featureEnabled = AdAvailability.isFeatureEnabled(activity);
        ready = true;
        consentRequested = false;
        // This starts as true and is set false only when the consent flow starts.
        // checkConsentChanged compares it with the current consent state.
        consentGiven = true;
        RatingPrompt.promptDismissed = false;
        firstStart = true;
    }

    private void setupViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        findViewById(ViewIds.combineButton).setOnClickListener(v -> openCombineEditor());
        findViewById(ViewIds.collageButton).setOnClickListener(v -> CollageHelper.startCollageActivity(activity, null, false));
        findViewById(ViewIds.blendButton).setOnClickListener(v -> BlendImageHelper.openBlendEditor(activity, null, null, null));
        findViewById(ViewIds.chooseImageButton).setOnClickListener(v -> openImageChooser());

        bannerView = findViewById(ViewIds.premiumBanner);
        bannerImage = findViewById(ViewIds.bannerImageView);
        // Only when the feature is enabled is the banner clickable. Otherwise it is hidden and its
        // image reset, the same end state hidePremiumBanner produces later.
        if (featureEnabled) {
            bannerView.setOnClickListener(v -> showUnlockPrompt());
        } else {
            bannerView.setVisibility(View.GONE);
            bannerImage.setImageResource(DrawableRes.bannerPlaceholder);
        }

        ImageView overflowButton = findViewById(ViewIds.overflowButton);
        overflowButton.setOnClickListener(v -> showOverflowMenu(overflowButton));
    }

    private void openCombineEditor() {
        Intent intent = new Intent(activity, CombineEditorActivity.class);
        startActivity(intent);
    }

    private void openImageChooser() {
        chooseImageSource();
    }

    private void openStickerEraser(Uri imageFilePath, boolean isCircle) {
        Log.i(TAG, "goToImageEraser " + imageFilePath);
        // A null Uri means the cropper gave no image, so the user sees the failure message
        // instead.
        if (imageFilePath != null) {
            String imagePath = imageFilePath.getPath();
            Intent stickerEraserIntent = new Intent(activity, StickerEraserActivity04.class);
            stickerEraserIntent.putExtra("IMAGE_PATH", imagePath);
            stickerEraserIntent.putExtra("IS_CIRCLE", isCircle);
            stickerEraserIntent.putExtra("IS_SHARE_SAVE", true);
            startActivity(stickerEraserIntent);
        } else {
            showFinishMessage(false);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void openHelp() {
        HelpNavigator.showHelp(activity);
    }

    private void openAbout() {
        HelpNavigator.openAbout(activity);
    }

    private void contactSupport() {
        HelpNavigator.sendEmail(activity, MediaUtils.supportEmail);
    }

    private void hidePremiumBanner() {
        // Clearing the flag also stops resumePendingUnlock from showing the promo on later
        // resumes.
        featureEnabled = false;
        refreshBannerAd();
        bannerView.setVisibility(View.GONE);
        bannerImage.setImageResource(DrawableRes.bannerPlaceholder);
    }

    private void showUnlockPrompt() {
        PromoHelper.openPromoScreen(activity, false);
    }

    private void showOverflowMenu(View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenuInflater().inflate(MenuIds.overflowMenu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Each handled id returns true. Any other id returns false so the menu falls back
                // to its default handling; shareItem opens the support email.
                if (itemId == ViewIds.settingsItem) { openSettings(); return true; }
                if (itemId == ViewIds.shareItem) { contactSupport(); return true; }
                if (itemId == ViewIds.helpItem) { openHelp(); return true; }
                if (itemId == ViewIds.aboutItem) { openAbout(); return true; }
                if (itemId == ViewIds.privacyItem) { ConsentUtils.openPrivacyPolicy(activity); return true; }
                return false;
            }
        });
        popup.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are dropped without any message.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 714 is the request code launchGalleryIntent passes when opening the gallery.
                // Missing data shows the failure message.
                case 714:
                    if (data != null) {
                        Uri imageFilePath = data.getData();
                        handlePickedUri(imageFilePath);
                    } else {
                        showFinishMessage(false);
                    }
                    break;

                // 2 is the code launchCamera passes for capture. The intent data is not read,
                // because the photo is written to cameraFile.
                case 2:
                    loadCameraImage();
                    break;

                // 715 is the code openPixabaySearch uses. A result without a Uri is ignored
                // without any message.
                case 715:
                    Uri pixabayImagePath = data != null ? data.getData() : null;
                    if (pixabayImagePath != null) {
                        handlePickedUri(pixabayImagePath);
                    }
                    break;
            }
        }
    }

    // ---- Image Selection ----

    private void chooseImageSource() {
        // A stored gallery preference skips the source dialog.
        if (Preferences.isGalleryPreferred(activity)) {
            pickFromGallery();
        } else {
            showSourceDialog();
        }
    }

    private void showSourceDialog() {
        final PickerDialog dialog = PickerDialog.newInstance(null, source -> handleSourceChoice(source));
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    // 1 = camera, 0 = gallery, 2 = Pixabay
    private void handleSourceChoice(int source) {
        // Any value other than 0, 1 or 2 does nothing.
        if (source == 1) {
            launchCamera();

        } else if (source == 0) {
            pickFromGallery();
        }  else if (source == 2) {
            openPixabaySearch();
        }
    }

    private void launchCamera() {
        try {
            cameraFile = FileUtils.createCameraFile(activity);
            MediaUtils.startCameraCapture(activity, cameraFile, 2);
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });
            builder.setMessage(getString(StringRes.cameraError));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void pickFromGallery() {
        // From Android 12 on, the gallery opens without a storage permission check. Below that, a
        // missing permission triggers the request, and onRequestPermissionsResult opens the
        // gallery once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            launchGalleryIntent();
        } else if (PermissionHelper.hasStoragePermission(activity)) {
            launchGalleryIntent();
        } else {
            PermissionHelper.requestStoragePermission(activity, getString(StringRes.permissionRationale), false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once storage access is granted, the gallery that asked for it opens.
        if (requestCode == PermissionHelper.REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            launchGalleryIntent();
        }
    }

    private void launchGalleryIntent() {
        // The request code must match case 714 in onActivityResult.
        Constants.openGallery(activity, 714, false);
    }

    private void openPixabaySearch() {
        Intent intent = new Intent(activity, PixabaySearchActivity.class);
        // Started through activity so the result comes back to onActivityResult under case 715.
        activity.startActivityForResult(intent, 715);
    }

    private void handlePickedUri(Uri imageFilePath) {
        // Camera, gallery and Pixabay results all pass through here, so a null Uri from any of
        // them gives the same failure message.
        if (imageFilePath != null) {
            startCrop(imageFilePath);
        } else {
            showFinishMessage(false);
        }
    }

    // ---- Crop ----

    private void startCrop(Uri imageFilePath) {
        Log.i(TAG, "doCrop " + imageFilePath);

        // The listener is a static field that is replaced before every crop. The cropper's
        // callback therefore reaches this activity's openStickerEraser.
        DataExchangeCropper.customStickerListener = new DataExchangeCropper.CustomStickerListener() {
            @Override
            public void customStickerAdded(Uri imageFilePath, boolean isCircle) {
                Log.i(TAG, "customStickerAdded " + imageFilePath);
                openStickerEraser(imageFilePath, isCircle);
            }
        };

        // The cropper's texts are loaded before each crop starts.
        CombineLineStore.loadStrings(activity);

        CropImage.ActivityBuilder builder = CropImage.activity(imageFilePath);
        // Free-form rectangle with guidelines and no fixed ratio, zoom capped at 2, and the
        // initial crop window covering the whole image. PNG output keeps any transparency for the
        // eraser.
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setCropShape(CropImageView.CropShape.RECTANGLE);
        builder.setFixAspectRatio(false);
        builder.setMaxZoom(2);
        builder.setAutoZoomEnabled(true);
        builder.setScaleType(CropImageView.ScaleType.CENTER_INSIDE);
        builder.setInitialCropWindowPaddingRatio(0f);
        builder.setOutputCompressFormat(Bitmap.CompressFormat.PNG);
        builder.setActivityMenuIconColor(getResources().getColor(ColorRes.primaryColor));
        builder.setBorderCornerColor(Color.WHITE);
        builder.start(activity, 2);
    }

    private void loadCameraImage() {
        // The Uri is built off the UI thread after a 100 ms pause. handlePickedUri is then posted
        // back to the UI thread because it starts an activity.
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
                Uri cameraUrl = Uri.fromFile(cameraFile);
                runOnUiThread(() -> handlePickedUri(cameraUrl));
                hideProgressDialog();
            }
        }).start();
    }

    // ---- Consent and Purchases ----

    private void initBackgroundServices() {
        // Background init and cache clearing run off the UI thread. setCacheReady(true) is called
        // only after clearCache has returned.
        new Thread(new Runnable() {
            public void run() {
                BackgroundTasks.init(activity);
                CacheManager.clearCache(activity);
                CacheManager.setCacheReady(true);
            }
        }).start();
    }

    /**
     * Returns true when resume work should stop. First call: if startConsent starts the flow,
     * consentGiven is set to false and true is returned. If not, the current answer is recorded
     * and false is returned. Later calls: when the live state differs from consentGiven, for
     * example false versus true after the user consents, the field is flipped, the activity is
     * recreated and true is returned.
     */
    private boolean checkConsentChanged() {
        if (consentRequested) {
            boolean isConsentChanged = consentGiven != ConsentUtils.isConsentGiven(activity);
            if (isConsentChanged) {
                consentGiven = !consentGiven;
                ActivityHelper.recreateActivity(activity);
                return true;
            }
        } else {
            consentRequested = ConsentUtils.startConsent(activity, false);
            if (consentRequested) {
                consentGiven = false;
                return true;
            }
            // Consent was answered before: a later change, made in the settings, is compared
            // with this state.
            consentRequested = true;
            consentGiven = ConsentUtils.isConsentGiven(activity);
        }
        return false;
    }

    private void requestMediaPermissions() {
        // Not entitled: the check runs with hideBanner false. Entitled with an active
        // subscription: it runs with hideBanner true. Entitled without a subscription: nothing
        // runs. accessType 0 chooses requestCameraAccess and any other value chooses
        // requestStorageAccess.
        int accessType = Preferences.getAccessType(activity);
        if (!EntitlementStore.isEntitled(activity)) {
            if (accessType == 0) {
                requestCameraAccess(false);
            } else {
                requestStorageAccess(false);
            }
        } else if (EntitlementStore.hasActiveSubscription(activity)) {
            if (accessType == 0) {
                requestCameraAccess(true);
            } else {
                requestStorageAccess(true);
            }
        }
    }

    private void requestCameraAccess(final boolean hideBanner) {
        // Returns at once when tryLock fails. unlock is called first in the callback, before the
        // banner step.
        if (!tryLock()) return;
        EntitlementStore.checkEntitlement(activity, getHelper(), new BillingManager.BillingListener() {
            @Override
            public void onBillingResult(int result) {
                unlock();
                // The banner is hidden only when hideBanner was requested and the billing result
                // equals 2.
                if (hideBanner && result == 2) {
                    hidePremiumBanner();
                }
            }
        });
    }

    private void requestStorageAccess(final boolean hideBanner) {
        // Same pattern as requestCameraAccess, but checks purchases through BillingUtils.
        if (!tryLock()) return;
        BillingUtils.checkPurchases(activity, getHelper(), new BillingManager.BillingListener() {
            @Override
            public void onBillingResult(int result) {
                unlock();
                if (hideBanner && result == 2) {
                    hidePremiumBanner();
                }
            }
        });
    }

    private void resumePendingUnlock() {
        // The static flag is reset before use, so each dismissal leads to at most one promo check,
        // and only while the feature is enabled.
        if (RatingPrompt.promptDismissed) {
            RatingPrompt.promptDismissed = false;
            if (featureEnabled) {
                checkUnlockStatus();
            }
        }
    }

    private boolean checkUnlockStatus() {
        // Skipping the promo leads to the support ad. Accepting with buyFullVersion opens the
        // unlock screen, and accepting without it does nothing.
        return PromoHelper.maybeShowPromo(activity, new PromoHelper.PromoDialogListener() {
            public void onPromoSkipped() { showSupportAd(); }
            public void onPromoAccepted(boolean buyFullVersion) {
                if (buyFullVersion) showUnlockPrompt();
            }
        });
    }

    private void applyPendingUnlock() {
        // The static flag is consumed here, so the banner is hidden once per time it is raised.
        if (PromoHelper.promoEnabled) {
            PromoHelper.promoEnabled = false;
            hidePremiumBanner();
        }
    }

    private void showInitialPrompt() {
        // The prompt is shown only while ConfigStore reports not ready.
        if (!ConfigStore.isReady(activity)) {
            PromptHelper.show(activity);
        }
    }

    // ---- Support Ad ----

    private void showSupportAd() {
        // With no connection, a confirm dialog is shown and no ad is requested.
        if (NetworkUtil.isConnected(activity)) {
            final FullScreenAdSwitcher ads = FullScreenAdSwitcher.getInstance(activity);
            ads.setRewardAction(FullScreenAdSwitcher.RewardAction.support);
            ads.initAds();
            // An ad that is already loaded shows at once. Otherwise a cancellable progress dialog
            // is shown and the polling thread below waits.
            if (ads.isAdLoaded()) {
                ads.showAd();
            } else {
                waitingForAd = true;
                waitStartTime = System.currentTimeMillis();
                showProgress(true);
                // Poll once a second until the ad is loaded, the dialog is gone or 15 seconds pass
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (waitingForAd) {
                                // The dialog is nulled by its cancel and dismiss listeners and by
                                // dismissProgress, so closing it ends the wait.
                                if (progressDialog == null) {
                                    waitingForAd = false;
                                }
                                // With polls near 0, 1, ... 15 s, an elapsed time of 15000 is not
                                // greater than 15000, so the timeout fires on the poll near 16 s.
                                // Clearing the flag first stops the ad branch from also running in
                                // that pass.
                                if (System.currentTimeMillis() - waitStartTime > 15000L) {
                                    waitingForAd = false;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            dismissProgress();
                                            ToastUtils.makeCenteredToast(activity, StringRes.timeoutMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                // waitingForAd is checked again, so an ad that loads after a
                                // timeout or cancel in the same pass is not shown.
                                if (waitingForAd && ads.isAdLoaded()) {
                                    waitingForAd = false;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            dismissProgress();
                                            ads.showAd();
                                        }
                                    });
                                }
                                // After any branch clears the flag, the loop exits at the next
                                // check, about one second later.
                                Thread.sleep(1000);
                            }
                        } catch (InterruptedException e) { e.printStackTrace(); }
                    }
                }).start();
            }
        } else {
            DialogHelper.showConfirmDialog(activity);
        }
    }

    // ---- Progress Dialog ----

    private void showProgress(final boolean isCancellable) {
        runOnUiThread(new Runnable() {
            public void run() {
                // An existing dialog is reused, so repeated calls never stack dialogs and the
                // isCancellable value of the first call applies.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(getString(StringRes.loadingMessage));
                    progressDialog.setCancelable(isCancellable);
                    // The listeners are attached only to cancellable dialogs. Both listeners clear
                    // waitingForAd so the polling thread stops when the user closes the
                    // dialog.
                    if (isCancellable) {
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                waitingForAd = false;
                                progressDialog = null;
                            }
                        });
                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                waitingForAd = false;
                                progressDialog = null;
                            }
                        });
                    }
                    // Touches outside never close the dialog. A cancellable dialog can still be
                    // closed with the back button.
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
            }
        });
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The dialog is left alone once the activity is destroyed. The field is nulled
                // here as well as in the listeners, because non-cancellable dialogs have no
                // listeners.
                if (!isDestroyed() && progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }
}
