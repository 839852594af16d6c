/*
 * Runs the sticker eraser screen: onCreate builds the layout, wires the buttons, tabs and seek
 * bars to an ImageEraserPanel3, and starts a worker thread that decodes the image named in the
 * intent. Once the bitmap is handed to the panel, restoreSettings copies the stored slider
 * progress into the panel and the bars. From then on, each user slider move updates both the panel
 * and Preferences. Tabs switch which options strip is visible and which mode the panel uses. Only
 * the zoom tab enables the gesture layout's pan and zoom. Save and auto-remove do their bitmap
 * work on worker threads and return to the screen through runIfAlive.
 */
package com.obletix.sticker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.image.BitmapUtils;
import app.image.ImageMasker;
import app.image.ImageSizeTier;

import app.media.ActivityHelper;
import app.media.MediaUtils;
import app.media.Preferences;
import app.media.RatingPrompt;
import app.media.SliderMapper;
import app.media.FileNameUtils;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.views.GestureFrameLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.obletix.backremove.ui.ShadowActivity;
import com.obletix.ui.BaseActivity;
import com.obletix.view.ChessBoardView;
import com.obletix.view.ImageEraserPanel3;

import res.ViewIds;
import res.LayoutIds;
import res.MenuIds;
import res.StringRes;

import ads.AdAvailability;
import storage.StoragePaths;

import com.obletix.addons.DataExchangeCropper;

import ads.helper.PromoHelper;

import app.media.DialogHelper;

import app.consent.ConsentUtils;

import ads.helper.FullScreenAdSwitcher;
import ui.AdManager;

import checks.ActivityChecks;

import analytics.Analytics;

import analytics.AnalyticsLogger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Screen for erasing parts of a sticker image. The panel reports each change to its action list
 * through onActionChanged, which keeps the undo and redo labels current.
 */
public class StickerEraserActivity04 extends BaseActivity implements View.OnClickListener, ImageEraserPanel3.EraserPanelListener {

    /**
     * Holds this activity so that anonymous listeners and threads can pass it as a context.
     */
    private Activity hostActivity;

    private SeekBar revealSizeSeekBar;

    private SeekBar smoothEdgeSeekBar;
    private SeekBar offsetSeekBar;

    private GestureFrameLayout gestureLayout;

    private LinearLayout undoButton;
    private LinearLayout redoButton;
    private LinearLayout resetButton;
    private LinearLayout autoRemoveButton;
    private LinearLayout undeleteButton;

    private TextView undoLabel;
    private TextView redoLabel;

    private ImageEraserPanel3 eraserPanel;

    private ProgressDialog saveProgressDialog;

    private LinearLayout eraserOptions;

    private LinearLayout zoomOptions;
    private LinearLayout magicWandOptions;
    private LinearLayout backgroundOptions;
    private LinearLayout colorPairOptions;

    private SeekBar toleranceSeekBar;

    private SeekBar confidenceSeekBar;

    private LinearLayout modeContainer;
    private StickerTabListener modeSelector;

    private androidx.appcompat.app.ActionBar actionBar;

    /**
     * Read from the IS_SHARE_SAVE extra. When true, a saved file opens ShadowActivity; otherwise
     * it is returned to the caller as the result.
     */
    private boolean shareSaveMode;

    private FirebaseAnalytics analytics;

    /**
     * Set from RatingPrompt.showPromptIfNeeded in onCreate. onResume reads it, and it is passed
     * negated to AdManager when ShadowActivity is started.
     */
    private boolean shouldShowAd;

    /**
     * When false, onCreate sends the user to the splash screen instead of building the UI.
     */
    private boolean startupCheckPassed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("StickerEraserL", "onCreate");
        analytics = AnalyticsLogger.getFirebaseAnalytics(this);
        hostActivity = this;

        // Starts the 500 ms window after creation in which zoomListener logs no zoom events.
        zoomThrottleStart = System.currentTimeMillis();
        if (!startupCheckPassed) {
            ActivityHelper.restartToSplashClearTop(this);
        } else {
            initWindow();
            // The layout has to be set before initViews, because every findViewById there depends
            // on it.
            setContentView(LayoutIds.activity_sticker_eraser);
            loadShouldShowAd();
            initViews();

            initBannerAd();
        }

    }

    private void initViews() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(StringRes.eraser_title);
        }

        modeContainer = (LinearLayout) findViewById(ViewIds.mode_tabs);
        // modeChangeListener is an instance field initialized before the constructor body runs, so
        // it is already set when it is passed here.
        modeSelector = new StickerTabListener(modeContainer, modeChangeListener);

        gestureLayout = (GestureFrameLayout) findViewById(ViewIds.gesture_layout);

        // Removed again in onDestroy.
        gestureLayout.getController().addOnStateChangeListener(zoomListener);

        undoButton = (LinearLayout) findViewById(ViewIds.button_undo);
        redoButton = (LinearLayout) findViewById(ViewIds.button_redo);
        resetButton = (LinearLayout) findViewById(ViewIds.button_reset);
        autoRemoveButton = (LinearLayout) findViewById(ViewIds.button_auto_remove);
        undeleteButton = (LinearLayout) findViewById(ViewIds.button_undelete);

        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        autoRemoveButton.setOnClickListener(this);
        undeleteButton.setOnClickListener(this);

        undoLabel = (TextView) findViewById(ViewIds.text_undo);
        redoLabel = (TextView) findViewById(ViewIds.text_redo);

        eraserOptions = (LinearLayout) findViewById(ViewIds.options_eraser);
        zoomOptions = (LinearLayout) findViewById(ViewIds.options_zoom);
        magicWandOptions = (LinearLayout) findViewById(ViewIds.options_magic_wand);
        colorPairOptions = (LinearLayout) findViewById(ViewIds.options_color_pair);
        backgroundOptions = (LinearLayout) findViewById(ViewIds.options_background);

        eraserPanel = (ImageEraserPanel3) findViewById(ViewIds.eraser_panel);
        eraserPanel.setEraserPanelListener(this);

        revealSizeSeekBar = (SeekBar) findViewById(ViewIds.seek_reveal_size);
        offsetSeekBar = (SeekBar) findViewById(ViewIds.seek_offset);
        smoothEdgeSeekBar = (SeekBar) findViewById(ViewIds.seek_smooth_edge);
        confidenceSeekBar = (SeekBar) findViewById(ViewIds.seek_confidence);
        toleranceSeekBar = (SeekBar) findViewById(ViewIds.seek_tolerance);

        revealSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        offsetSeekBar.setOnSeekBarChangeListener(seekBarListener);
        smoothEdgeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        toleranceSeekBar.setOnSeekBarChangeListener(seekBarListener);

        chessBoard = (ChessBoardView) findViewById(ViewIds.chess_board);
        // Color pair k sets the checkerboard's color index. The panel's alternate eraser color is
        // switched on only for the indices isAlternateIndex accepts (3 and 8).
        colorPairSelector = new ColorPairSelector(hostActivity, colorPairOptions, new ColorPairSelector.ColorPairListener() {
            @Override
            public void onColorPairSelected(int i) {
                chessBoard.setColorPairIndex(i);
                chessBoard.invalidate();
                if (ColorPairSelector.isAlternateIndex(i)) {
                    eraserPanel.setAlternateEraserColor(true);
                } else {
                    eraserPanel.setAlternateEraserColor(false);
                }
                eraserPanel.invalidate();
            }
        });

        // Fills the undo and redo labels from the panel's counts before any image is loaded. After
        // that, onActionChanged keeps them current.
        updateUndoLabels();

        // getExtras() is dereferenced directly, so this screen expects to be started with the
        // IMAGE_PATH, IS_CIRCLE and IS_SHARE_SAVE extras.
        String imagePath = getIntent().getExtras().getString("IMAGE_PATH");
        boolean isCircle = getIntent().getExtras().getBoolean("IS_CIRCLE");
        shareSaveMode = getIntent().getExtras().getBoolean("IS_SHARE_SAVE");
        // Returns at once. Decoding runs on a worker thread, and settings are restored only after
        // the bitmap reaches the panel.
        loadImage(imagePath, isCircle);

        // Pan, zoom and double tap stay off until the zoom tab is chosen, because
        // applyZoomSettings is the only place that enables them.
        disableGestures();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.menu_sticker_eraser, menu);

        return true;
    }

    @Override
    public void onBackPressed() {

        // A confirmation is asked for only when the panel holds at least one recorded action. With
        // no actions, back leaves at once.
        boolean showWarning = (eraserPanel.getActionCount() > 0);
        if (showWarning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            builder.setMessage(getString(StringRes.discard_changes_warning));
            builder.setPositiveButton(StringRes.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The qualified super call goes straight to the base back behavior, so the
                    // warning is not shown a second time.
                    StickerEraserActivity04.super.onBackPressed();
                }
            });
            builder.setNegativeButton(StringRes.no, null);
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Save is handled here; the home arrow goes through the same discard check as the back
        // button.
        if (itemId == ViewIds.action_save) {
            saveSticker();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tab positions 0 to 6 pick a mode. Position 4, and any value outside 0 to 6, leaves the
     * current mode and options unchanged.
     */
    StickerTabListener.OnStickerTabSelectedListener modeChangeListener = new StickerTabListener.OnStickerTabSelectedListener() {
        @Override
        public void onTabSelected(int position) {

            if (position == 0) {
                setEraserMode();
            } else if (position == 1) {
                setZoomMode();
            } else if (position == 2) {
                setMagicWandMode();
            } else if (position == 3) {
                setColorPairMode();
            } else if (position == 4) {
            } else if (position == 5) {
                setBackgroundMode();
            } else if (position == 6) {
                setUndeleteMode();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Records the time of the latest resume.
        lastResumeTime = System.currentTimeMillis();

        ConsentUtils.startConsent(hostActivity, false);
        // Full-screen ads are set up only in share-save mode, when ads are available, and when no
        // rating prompt was shown during onCreate.
        if (shareSaveMode && AdAvailability.isAvailable(hostActivity) && !shouldShowAd) {
            FullScreenAdSwitcher.getInstance(hostActivity).initAds();
            ActivityChecks.isAvailable(hostActivity);
        }
        // Checked on every resume, so turning on PromoHelper.promoEnabled takes effect the next
        // time the screen comes back.
        checkPendingAutoAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        if (eraserPanel != null) {
            // Release runs on its own thread after a 200 ms pause, so onDestroy returns without
            // waiting for the panel.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    eraserPanel.release();
                }
            }).start();
        }

        if (gestureLayout != null) {
            // Guarded because the listener is added only when onCreate took the initViews branch.
            gestureLayout.getController().removeOnStateChangeListener(zoomListener);
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // The clicked view is compared with the stored button references, which identify the
        // button.
        if (v.equals(undoButton)) {

            performUndo();

        } else if (v.equals(redoButton)) {

            performRedo();

        } else if (v.equals(resetButton)) {

            resetSettings();

        } else if (v.equals(autoRemoveButton)) {

            runAutoRemove();

        } else if (v.equals(undeleteButton)) {

            // The same as a tap on the Restore tab, which shows it selected.
            modeContainer.findViewById(ViewIds.stickerTab6).performClick();

        }
    }

    private void setEraserMode() {
        eraserOptions.setVisibility(View.VISIBLE);
        zoomOptions.setVisibility(View.GONE);
        magicWandOptions.setVisibility(View.GONE);
        colorPairOptions.setVisibility(View.GONE);
        backgroundOptions.setVisibility(View.GONE);
        // The undelete shortcut is visible in eraser mode and hidden in undelete mode. INVISIBLE
        // keeps its space in the layout, so the other buttons do not shift.
        undeleteButton.setVisibility(View.VISIBLE);
        disableGestures();
        eraserPanel.setEraserMode(ImageEraserPanel3.EraserMode.ERASER);
    }
    private void setUndeleteMode() {
        eraserOptions.setVisibility(View.VISIBLE);
        zoomOptions.setVisibility(View.GONE);
        magicWandOptions.setVisibility(View.GONE);
        colorPairOptions.setVisibility(View.GONE);
        backgroundOptions.setVisibility(View.GONE);
        undeleteButton.setVisibility(View.INVISIBLE);
        disableGestures();
        eraserPanel.setEraserMode(ImageEraserPanel3.EraserMode.UNDELETE);
    }
    private void setMagicWandMode() {
        eraserOptions.setVisibility(View.GONE);
        zoomOptions.setVisibility(View.GONE);
        magicWandOptions.setVisibility(View.VISIBLE);
        colorPairOptions.setVisibility(View.GONE);
        backgroundOptions.setVisibility(View.GONE);
        disableGestures();
        eraserPanel.setEraserMode(ImageEraserPanel3.EraserMode.MAGIC_WAND);
    }

    private void disableGestures() {
        gestureLayout.getController().getSettings().setPanEnabled(false).setZoomEnabled(false).setDoubleTapEnabled(false);
    }

    /**
     * Unlike the other mode setters, this one does not call disableGestures. applyZoomSettings
     * turns the gestures on instead.
     */
    private void setZoomMode() {
        eraserOptions.setVisibility(View.GONE);
        zoomOptions.setVisibility(View.VISIBLE);
        magicWandOptions.setVisibility(View.GONE);
        colorPairOptions.setVisibility(View.GONE);
        backgroundOptions.setVisibility(View.GONE);
        applyZoomSettings();
    }

    /**
     * The color-pair tab puts the panel in the same BACKGROUND mode as the background tab; only
     * the visible options strip differs.
     */
    private void setColorPairMode() {
        eraserOptions.setVisibility(View.GONE);
        zoomOptions.setVisibility(View.GONE);
        magicWandOptions.setVisibility(View.GONE);
        colorPairOptions.setVisibility(View.VISIBLE);
        backgroundOptions.setVisibility(View.GONE);
        disableGestures();
        eraserPanel.setEraserMode(ImageEraserPanel3.EraserMode.BACKGROUND);
    }

    private void setBackgroundMode() {
        eraserOptions.setVisibility(View.GONE);
        zoomOptions.setVisibility(View.GONE);
        magicWandOptions.setVisibility(View.GONE);
        colorPairOptions.setVisibility(View.GONE);
        backgroundOptions.setVisibility(View.VISIBLE);
        disableGestures();
        eraserPanel.setEraserMode(ImageEraserPanel3.EraserMode.BACKGROUND);
    }

    private void applyZoomSettings() {
        // Allows zoom up to 4x with no overscroll, and an overzoom factor of 2 for the gesture
        // layout.
        gestureLayout.getController().getSettings()
                .setMaxZoom(4.0f)
                .setDoubleTapZoom(-1.0f)
                .setPanEnabled(true)
                .setZoomEnabled(true)
                .setDoubleTapEnabled(true)
                .setOverscrollDistance(0.0f, 0.0f)
                .setOverzoomFactor(2.0f);

        eraserPanel.setEraserMode(ImageEraserPanel3.EraserMode.ZOOM);
    }

    /**
     * Preferences store slider progress, not the setting itself. A negative stored progress means
     * nothing is stored yet, so progress is derived from the panel's current value. The progress
     * is then mapped back to a value, rounded to an int and pushed into both the panel and the
     * bar. The min and max used for each setting must match those in seekBarListener and
     * resetSettings, or stored progress would map to different values.
     */
    private void restoreSettings() {
        int revealSize;
        int offsetY;
        int smoothEdge;

        int tolerance;

        int progress = Preferences.getRevealSize(hostActivity);
        if (progress < 0) {
            progress = SliderMapper.toProgress(1.0f, 100.0f, eraserPanel.getmRevealSizeSet());
        }
        float setting = SliderMapper.toValue(1.0f, 100.0f, progress);
        revealSize = Math.round(setting);
        eraserPanel.setmRevealSizeSet(revealSize);
        // setProgress here is not a user change, so seekBarListener ignores it and does not write
        // the value back.
        revealSizeSeekBar.setProgress(progress);


        progress = Preferences.getOffsetY(hostActivity);
        if (progress < 0) {
            // The vertical delete offset uses a 0 to 150 range in dp.
            progress = SliderMapper.toProgress(0.0f, 150.0f, eraserPanel.getDeleteOffsetYDp());
        }
        setting = SliderMapper.toValue(0.0f, 150.0f, progress);
        offsetY = Math.round(setting);
        eraserPanel.setDeleteOffsetYDp(offsetY);
        offsetSeekBar.setProgress(progress);


        progress = Preferences.getSmoothEdge(hostActivity);
        if (progress < 0) {
            progress = SliderMapper.toProgress(0.0f, 10.0f, eraserPanel.getmSmoothEdgeSize());
        }
        setting = SliderMapper.toValue(0.0f, 10.0f, progress);
        smoothEdge = Math.round(setting);
        eraserPanel.setmSmoothEdgeSize(smoothEdge);
        smoothEdgeSeekBar.setProgress(progress);


        progress = Preferences.getTolerance(hostActivity);
        if (progress < 0) {
            // Magic wand tolerance uses a 5 to 40 range.
            progress = SliderMapper.toProgress(5.0f, 40.0f, eraserPanel.getMagicWandTolerance());
        }
        setting = SliderMapper.toValue(5.0f, 40.0f, progress);
        tolerance = Math.round(setting);
        eraserPanel.setMagicWandTolerance(tolerance);
        toleranceSeekBar.setProgress(progress);

        eraserPanel.invalidate();
    }

    /**
     * The panel restores its own defaults first. Each bar's progress is then derived from those
     * defaults and saved, so the next restoreSettings reproduces them.
     */
    private void resetSettings() {
        eraserPanel.resetDefaults();

        int value = SliderMapper.toProgress(1.0f, 100.0f, eraserPanel.getmRevealSizeSet());
        revealSizeSeekBar.setProgress(value);
        Preferences.setRevealSize(hostActivity, value);


        value = SliderMapper.toProgress(0.0f, 150.0f, eraserPanel.getDeleteOffsetYDp());
        offsetSeekBar.setProgress(value);
        Preferences.setOffsetY(hostActivity, value);


        value = SliderMapper.toProgress(0.0f, 10.0f, eraserPanel.getmSmoothEdgeSize());
        smoothEdgeSeekBar.setProgress(value);
        Preferences.setSmoothEdge(hostActivity, value);


        value = SliderMapper.toProgress(5.0f, 40.0f, eraserPanel.getMagicWandTolerance());
        toleranceSeekBar.setProgress(value);
        Preferences.setTolerance(hostActivity, value);

        value = 0;
        // Confidence goes back to 0 and is not saved. At 0, runAutoRemove uses threshold 100.
        confidenceSeekBar.setProgress(value);

        eraserPanel.invalidate();
        // Selecting pair 0 also notifies the listener, which resets the checkerboard colors and
        // turns off the alternate eraser color, because 0 is not an alternate index.
        colorPairSelector.resetSelection();
    }

    private void loadShouldShowAd() {
        shouldShowAd = RatingPrompt.showPromptIfNeeded(this);
    }

    private void performUndo() {
        eraserPanel.undo();
    }

    private void performRedo() {
        eraserPanel.redo();
    }

    /**
     * Called by the panel whenever its action list changes, which keeps both label counts in step
     * with undo and redo.
     */
    @Override
    public void onActionChanged() {
        updateUndoLabels();
    }

    private void updateUndoLabels() {
        String undo = getString(StringRes.undo);
        String redo = getString(StringRes.redo);
        // Actions before the end index can be undone and those after it can be redone. With 5
        // actions and an end index of 3, the labels read "(3)" and "(2)".
        int undoCount = eraserPanel.getActionEndIndex();
        int redoCount = eraserPanel.getActionCount() - eraserPanel.getActionEndIndex();

        undoLabel.setText(undo + " (" + undoCount + ")");
        redoLabel.setText(redo + " (" + redoCount + ")");
    }

    private void loadImage(String imagePath, boolean isCircle) {
        // Decoding runs off the main thread. Only the final hand-off to the panel goes through
        // runIfAlive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, this pass returns no pixels and only fills in the
                // image size used to choose a sample size.
                options.inJustDecodeBounds = true;
                Bitmap original = BitmapFactory.decodeFile(imagePath, options);

                int sizeTier = ImageSizeTier.getSizeTier();
                // Devices in size tier 0 or 1 get a 1024 px limit and the rest get 2048. Quality
                // mode 0 forces 1024 in every case.
                int targetSize = (sizeTier <= 1) ? 1024 : 2048;
                if (Preferences.getQualityMode(hostActivity) == 0) {
                    targetSize = 1024;
                }

                // The sample size is chosen against twice the target. The decode can therefore
                // still exceed the target, and the check below scales it down.
                int sampleSize = MediaUtils.calculateSampleSize(options, targetSize * 2);

                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                original = BitmapFactory.decodeFile(imagePath, options);

                Bitmap result = null;
                if (original != null) {
                    // Scaling happens when either side is larger than the target. For example,
                    // with a 1024 target, a decode of 1500 x 900 is scaled, and the unscaled
                    // decode is recycled once the copy exists.
                    if (original.getWidth() > targetSize || original.getHeight() > targetSize) {
                        Bitmap scaled = BitmapUtils.scaleKeepAspect(original, targetSize);
                        original.recycle();
                        result = scaled;
                    } else {
                        result = original;
                    }
                }

                // Circle images are cut to an oval after scaling, so the oval matches the final
                // size.
                if (isCircle) {
                    result = CropImage.toOvalBitmap(result);
                }

                final Bitmap finalBitmap = result;
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        eraserPanel.setOriginalBitmap(finalBitmap);
                        eraserPanel.invalidate();
                        // Settings are restored only after the bitmap is in the panel, so the
                        // restored values apply to the loaded image.
                        restoreSettings();
                    }
                });
            }
        }).start();

    }

    private long lastResumeTime = 0;
    private long zoomThrottleStart = 0;
    /**
     * The last zoom level seen by zoomListener. It starts at 1.0, so the first logged change is
     * any zoom away from 1x.
     */
    float currentZoom = 1.0f;
    private ChessBoardView chessBoard;

    private GestureController.OnStateChangeListener zoomListener = new GestureController.OnStateChangeListener() {
        @Override
        public void onStateChanged(State state) {
            // State changes in the first 500 ms after onCreate are ignored, and later ones log
            // ZOOM only when the zoom level differs from the last one recorded.
            if (System.currentTimeMillis() - zoomThrottleStart > 500) {
                float zoom = state.getZoom();
                if (currentZoom != zoom) {
                    currentZoom = zoom;
                    Analytics.getInstance().logEvent(hostActivity, Analytics.AnalyticsEvent.ZOOM);
                }
            }
        }

        @Override
        public void onStateReset(State state, State oldState) {

        }
    };

    private ColorPairSelector colorPairSelector;

    /**
     * Runs on each resume. While PromoHelper.promoEnabled is set, it refreshes the banner through
     * startAutoAction.
     */
    private void checkPendingAutoAction() {
        if (PromoHelper.promoEnabled) {
            startAutoAction();
        }
    }

    private void startAutoAction() {
        refreshBannerAd();
    }

    private void runAutoRemove() {
        // A higher slider value gives a lower threshold. For example, progress 30 gives 70, and
        // progress 99 gives 1, which is raised to the floor of 2. The cap of 100 matters only if
        // progress is negative.
        int progress = confidenceSeekBar.getProgress();
        // A higher slider value means a lower confidence threshold
        int threshold = 100 - progress;
        if (threshold > 100) {
            threshold = 100;
        }
        if (threshold < 2) {
            threshold = 2;
        }
        Log.i("StickerEraserL", "confidence: " + threshold);

        // On error, a failure message is shown and the dialog is hidden. On a result, the dialog
        // is hidden and the mask bitmap is added to the panel through runIfAlive, but only when
        // both the panel and the bitmap are non-null.
        ImageMasker imageMasker = new ImageMasker(new ImageMasker.Listener() {
            @Override
            public void onError(Exception e) {
                showFinishMessage(false);
                hideProgressDialog();
            }

            @Override
            public void onResult(final Bitmap bitmap) {
                hideProgressDialog();

                if (eraserPanel != null && bitmap != null) {
                    runIfAlive(new Runnable() {
                        @Override
                        public void run() {
                            eraserPanel.addBitmap(bitmap);
                            eraserPanel.invalidate();
                        }
                    });
                }
            }
        });

        // The dialog is shown before the worker starts, and the AUTO event is logged right away,
        // whatever the segmentation later returns.
        showProgressDialog();
        final int confidence = threshold;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The export bitmap is read and segmented on a worker thread. Segmentation is
                // skipped when the panel returns null, and the progress dialog is hidden.
                Bitmap bitmap = eraserPanel.getBitmapForExport();
                if (bitmap != null) {
                    imageMasker.segment(bitmap, confidence);
                } else {
                    hideProgressDialog();
                }
            }
        }).start();

        Analytics.getInstance().logEvent(hostActivity, Analytics.AnalyticsEvent.AUTO);
    }

    /**
     * Serves the reveal-size, offset, smooth-edge and tolerance bars. The confidence bar is not
     * routed here; runAutoRemove reads its progress when the button is pressed.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.i("StickerEraserL", "onProgressChanged " + progress);

            // Only user drags count. The setProgress calls in restoreSettings and resetSettings
            // arrive with fromUser false, so they are not saved a second time.
            if (fromUser) {
                if (seekBar.equals(revealSizeSeekBar)) {

                    float setting = SliderMapper.toValue(1.0f, 100.0f, progress);
                    Log.i("StickerEraserL", "revealSetings " + setting);
                    int revealSize = Math.round(setting);
                    eraserPanel.setmRevealSizeSet(revealSize);
                    // The raw progress is saved, not the rounded size, because restoreSettings
                    // expects progress in Preferences.
                    Preferences.setRevealSize(hostActivity, progress);

                } else if (seekBar.equals(offsetSeekBar)) {

                    float setting = SliderMapper.toValue(0.0f, 150.0f, progress);
                    Log.i("StickerEraserL", "offsetlSetings " + setting);
                    int offsetY = Math.round(setting);
                    eraserPanel.setDeleteOffsetYDp(offsetY);
                    Preferences.setOffsetY(hostActivity, progress);

                } else if (seekBar.equals(smoothEdgeSeekBar)) {

                    float setting = SliderMapper.toValue(0.0f, 10.0f, progress);
                    Log.i("StickerEraserL", "edgesSetting " + setting);
                    int smoothEdge = Math.round(setting);
                    eraserPanel.setmSmoothEdgeSize(smoothEdge);
                    Preferences.setSmoothEdge(hostActivity, progress);

                } else if (seekBar.equals(toleranceSeekBar)) {

                    float setting = SliderMapper.toValue(5.0f, 40.0f, progress);
                    Log.i("StickerEraserL", "toleranceSetting " + setting);
                    int tolerance = Math.round(setting);
                    eraserPanel.setMagicWandTolerance(tolerance);
                    Preferences.setTolerance(hostActivity, progress);

                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Shows a non-cancelable dialog, then a worker waits 200 ms, builds a timestamped PNG name in
     * the export folder, trims transparent borders and writes the file. A null crop shows the
     * empty-sticker dialog, and any exception shows the save-error message. Every path dismisses
     * the progress dialog.
     */
    private void saveSticker() {

        showSaveProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);

                    String dir = StoragePaths.getExportDir(hostActivity);
                    File dirFile = new File(dir);
                    // Creates the export folder and any missing parents. The result is not
                    // checked, so a failure shows up as an exception when the file is opened.
                    dirFile.mkdirs();

                    String timestamp = FileNameUtils.makeTimeStampPlus();
                    String filename = timestamp + ".png";

                    Bitmap bitmap = eraserPanel.getBitmapForExport();
                    Bitmap cropped = BitmapUtils.cropTransparent(bitmap);
                    if (cropped != null) {
                        final File file = new File(dir, filename);
                        // try-with-resources closes the stream even when compress or flush throws,
                        // and the outer catch then reports the error.
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            cropped.compress(Bitmap.CompressFormat.PNG, 90, out);
                            out.flush();
                        }
                        cropped.recycle();

                        runIfAlive(new Runnable() {
                            @Override
                            public void run() {
                                dismissSaveProgressDialog();
                                finishWithResult(file);
                            }
                        });
                    } else {
                        runIfAlive(new Runnable() {
                            @Override
                            public void run() {
                                dismissSaveProgressDialog();
                                showErrorDialog();
                            }
                        });
                    }

                    // The export bitmap is recycled on both the success path and the empty-crop
                    // path, but not when an exception is thrown first.
                    bitmap.recycle();

                } catch (Exception e) {
                    e.printStackTrace();
                    runIfAlive(new Runnable() {
                        @Override
                        public void run() {
                            dismissSaveProgressDialog();
                            DialogHelper.showMessage(getString(StringRes.error_saving), hostActivity);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Passes the saved file to ShadowActivity as a file URI in EXTRA_URI and starts it through
     * AdManager. This screen stays open.
     */
    private void launchShadowEditor(String imagePath) {
        final File file = new File(imagePath);
        Uri uri = Uri.fromFile(file);
        Intent i = new Intent(hostActivity, ShadowActivity.class);
        i.putExtra("EXTRA_URI", uri);
        AdManager.startActivityWithAd(hostActivity, i, !shouldShowAd);
    }

    /**
     * In share-save mode the saved file goes on to the shadow editor. Otherwise it becomes an OK
     * result carrying the file URI, and DataExchangeCropper.finishCropOnResume is set before
     * finish.
     */
    private void finishWithResult(File file) {
        if (shareSaveMode) {
            launchShadowEditor(file.getAbsolutePath());
        } else {
            if (file != null) {
                Intent returnIntent = new Intent();
                Uri uri = Uri.fromFile(file);
                returnIntent.setData(uri);
                setResult(Activity.RESULT_OK, returnIntent);
            }
            DataExchangeCropper.finishCropOnResume = true;
            finish();
        }
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setMessage(getString(StringRes.message_empty_sticker));
        builder.setPositiveButton(StringRes.ok, null);
        builder.create().show();
    }

    /**
     * A dialog is created only when none is held, so a second save tap while saving does not stack
     * another dialog. Dismissing clears the field so that the next save can create a new one.
     */
    private void showSaveProgressDialog() {
        if (saveProgressDialog == null) {
            saveProgressDialog = new ProgressDialog(hostActivity);
            saveProgressDialog.setCancelable(false);
            saveProgressDialog.setMessage(getString(StringRes.please_wait));
            saveProgressDialog.show();
        }
    }

    /**
     * Both the dismiss and the clearing run through runIfAlive, so background threads can call
     * this method directly.
     */
    private void dismissSaveProgressDialog() {
        runIfAlive(new Runnable() {
            @Override
            public void run() {

                if (saveProgressDialog != null) {
                    saveProgressDialog.dismiss();
                    saveProgressDialog = null;
                }
            }
        });
    }

}
