/*
 * Builds the blend editor around a BlendImageView. Pictures are copied, decoded and scaled on
 * worker threads, and the view is only changed inside the runIfAlive callbacks. The view reports
 * selection and history changes through BlendListener, and those reports decide whether the layer
 * sliders show and whether undo and redo are enabled. A slider writes into the selected
 * StickerData in place and saves the view's state when the touch ends. Saving redraws from the
 * background's file when one is recorded for the current background bitmap, and otherwise exports
 * the view as drawn.
 */
package com.obletix.blend.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.obletix.ui.BaseActivity;
import com.obletix.ui.ShareSaveActivity;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import app.blend.BlendImageGenerator;
import app.blend.BlendImageHelper;
import app.blend.StickerData;
import app.colorpicker.ColorPalette;
import app.dialogs.BackgroundPickerDialog;
import app.image.BitmapUtils;
import app.image.SolidBitmap;
import app.media.Constants;
import app.media.FileNameUtils;
import listener.BlendListener;
import listeners.BackgroundSelectListener;
import res.LayoutIds;
import res.StringRes;
import res.ViewIds;
import storage.StoragePaths;

/**
 * The blend editor: a background (an image or a plain colour) with image layers over it, each
 * moved, scaled, rotated, flipped, faded and made transparent in BlendImageView, with undo and
 * redo, and the result handed to the save screen.
 */
public class BlendImageActivity extends BaseActivity implements BlendListener {

    /**
     * Request codes that let onActivityResult tell a new background apart from a new layer, since
     * both open the same gallery picker.
     */
    private static final int REQUEST_BACKGROUND = 716;
    private static final int REQUEST_LAYER = 717;
    /**
     * Pixel bounds for decoding: a background is decoded with twice BACKGROUND_SIZE as its bound
     * and then passed through scaleLongSide with BACKGROUND_SIZE, while a layer is decoded with
     * LAYER_SIZE alone.
     */
    private static final int BACKGROUND_SIZE = 1024;
    private static final int LAYER_SIZE = 1024;

    private Activity activity;
    private BlendImageView blendView;
    private View stickerOptions;
    private SeekBar opacitySeek;
    private SeekBar fadeSeek;
    private View undoButton;
    private View redoButton;
    // The file of each image background, by the bitmap that the view and its history hold; an
    // entry goes once they let go of its bitmap.
    private final Map<Bitmap, String> backgroundPaths = new WeakHashMap<>();
    /**
     * Colour of plain backgrounds, opaque white at the start. The picker opens on it, and a layer
     * loaded with no background gets a square of this colour.
     */
    private int backgroundColor = 0xFFFFFFFF;
    /**
     * Timestamp of the layer the sliders act on, or -1 for none; only onSelectionChanged sets it.
     */
    private long selectedStickerId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        initWindow();
        setContentView(LayoutIds.activity_blend_image);

        blendView = (BlendImageView) findViewById(ViewIds.blendView);
        // The view reports to its listener from its first state on, so it is set before anything
        // is loaded.
        blendView.setBlendViewListener(this);

        stickerOptions = findViewById(ViewIds.blendStickerOptions);
        opacitySeek = (SeekBar) findViewById(ViewIds.blendOpacitySeek);
        fadeSeek = (SeekBar) findViewById(ViewIds.blendFadeSeek);
        undoButton = findViewById(ViewIds.blendUndoButton);
        redoButton = findViewById(ViewIds.blendRedoButton);

        findViewById(ViewIds.blendBackgroundButton).setOnClickListener(v -> Constants.openGallery(activity, REQUEST_BACKGROUND, false));
        findViewById(ViewIds.blendColorButton).setOnClickListener(v -> pickBackgroundColor());
        findViewById(ViewIds.blendAddButton).setOnClickListener(v -> Constants.openGallery(activity, REQUEST_LAYER, false));
        undoButton.setOnClickListener(v -> blendView.undo());
        redoButton.setOnClickListener(v -> blendView.redo());
        findViewById(ViewIds.blendSaveButton).setOnClickListener(v -> saveResult());
        opacitySeek.setOnSeekBarChangeListener(new StickerSeekListener() {
            @Override
            void apply(StickerData sticker, int progress) {
                sticker.opacityPercent = progress;
            }
        });
        fadeSeek.setOnSeekBarChangeListener(new StickerSeekListener() {
            @Override
            void apply(StickerData sticker, int progress) {
                sticker.outlineWidth = progress;
            }
        });
        // Calling the listener methods directly hides the sliders (the id -1 finds no sticker) and
        // sets undo and redo from the view's canUndo and canRedo before anything is loaded.
        onSelectionChanged(-1);
        onHistoryChanged(0);

        // EXTRA_URI is a layer and EXTRA_URI_02 a background, with ORIGINAL_URI as the background
        // when EXTRA_URI_02 is absent. With a background, the layer loads only after it; with just
        // a layer, loadLayer makes a plain background itself.
        Uri layerUri = getIntent().getParcelableExtra("EXTRA_URI");
        Uri originalUri = getIntent().getParcelableExtra("ORIGINAL_URI");
        Uri backgroundUri = getIntent().getParcelableExtra("EXTRA_URI_02");
        if (backgroundUri == null) {
            backgroundUri = originalUri;
        }
        if (backgroundUri != null) {
            loadBackground(backgroundUri, layerUri);
        } else if (layerUri != null) {
            loadLayer(layerUri);
        }
        initBannerAd();
    }

    private void pickBackgroundColor() {
        BackgroundPickerDialog.open(this, backgroundColor, ColorPalette.getColors(ColorPalette.ColorTarget.Background),
                getString(StringRes.background_color), new BackgroundSelectListener() {
                    @Override
                    public void onBackgroundSelected(int color, float ratio) {
                        backgroundColor = color;
                        ColorPalette.addColor(color, ColorPalette.ColorTarget.Background);
                        // A plain bitmap gets no entry in backgroundPaths, so saveResult exports
                        // the view's own bitmap for it.
                        setBackground(SolidBitmap.createSolidBitmap(BACKGROUND_SIZE, ratio, color));
                    }
                });
    }

    private void setBackground(Bitmap bitmap) {
        blendView.setBackBitmap(bitmap);
        // Drawing once gives the view its canvas size, which placing a layer needs.
        blendView.getBitmapForExport();
        blendView.invalidate();
    }

    /**
     * Loads the background on a worker thread, then the layer, if one is given.
     */
    private void loadBackground(final Uri uri, final Uri layerUri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The picked content is copied to a temp file first, and its path is later kept
                // against the bitmap so that saving can read the file at full size.
                final String path = BlendImageHelper.saveUriToTemp(activity, uri);
                // A failed copy or decode leaves bitmap null, which shows the error toast on the
                // main thread and leaves the current background unchanged.
                Bitmap decoded = path != null ? BitmapUtils.decodeSampledFile(path, 0, 2 * BACKGROUND_SIZE) : null;
                final Bitmap bitmap = decoded != null ? BitmapUtils.scaleLongSide(decoded, BACKGROUND_SIZE) : null;
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            Toast.makeText(activity, StringRes.imageLoadError, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Recorded before setBackground, keyed by the exact bitmap the view will
                        // hold, so the lookup in saveResult finds it.
                        backgroundPaths.put(bitmap, path);
                        setBackground(bitmap);
                        // The layer is started from here so that it is placed on a canvas already
                        // sized by the new background.
                        if (layerUri != null) {
                            loadLayer(layerUri);
                        }
                    }
                });
            }
        }).start();
    }

    private void loadLayer(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = BlendImageHelper.saveUriToTemp(activity, uri);
                // With no temp file the layer is not decoded, and the error toast is shown
                // instead.
                final Bitmap bitmap = path != null ? BitmapUtils.decodeSampledFile(path, 0, LAYER_SIZE) : null;
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            Toast.makeText(activity, StringRes.imageLoadError, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The view needs a background to place a layer on, so a square (ratio 1f)
                        // in the current colour is made first.
                        if (blendView.getBackBitmap() == null) {
                            setBackground(SolidBitmap.createSolidBitmap(BACKGROUND_SIZE, 1f, backgroundColor));
                        }
                        // A new layer comes selected, with its sliders shown.
                        onSelectionChanged(blendView.addSticker(bitmap, new File(path).getName(), path, true).timestamp);
                        blendView.invalidate();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing result or a result without a uri does nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (requestCode == REQUEST_BACKGROUND) {
            // A null layer uri means only the background is replaced and the existing layers stay.
            loadBackground(data.getData(), null);
        } else if (requestCode == REQUEST_LAYER) {
            loadLayer(data.getData());
        }
    }

    @Override
    public void onSelectionChanged(long selectedId) {
        selectedStickerId = selectedId;
        // Only an id above -1 that the view still finds shows the sliders. setProgress here passes
        // fromUser as false, so StickerSeekListener does not write the values back into the
        // sticker.
        StickerData sticker = selectedId > -1 ? blendView.findSticker(selectedId) : null;
        stickerOptions.setVisibility(sticker != null ? View.VISIBLE : View.GONE);
        if (sticker != null) {
            opacitySeek.setProgress(sticker.opacityPercent);
            fadeSeek.setProgress(sticker.outlineWidth);
        }
    }

    @Override
    public void onHistoryChanged(int stateCount) {
        // The state count is not used; both buttons read the view's own undo and redo state.
        undoButton.setEnabled(blendView.canUndo());
        redoButton.setEnabled(blendView.canRedo());
    }

    /**
     * With an image background the result is drawn again at its full size; with a plain colour
     * the view's own export is used.
     */
    private void saveResult() {
        // Nothing can be saved until a background exists; adding a layer always creates one first.
        if (blendView.getBackBitmap() == null) {
            Toast.makeText(this, StringRes.blend_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Saving clears the selection.
        blendView.setSelectedStickerId(-1);
        // Hides the sliders to match the view's cleared selection.
        onSelectionChanged(-1);
        // Lookup by the bitmap the view holds now; a plain background, or one whose entry has gone
        // from the weak map, gives null.
        final String path = backgroundPaths.get(blendView.getBackBitmap());
        // The supplier passed to exportImage uses BlendImageGenerator when a path was found and
        // the view's own export otherwise. exportImage also receives a new file name in the share
        // directory, the JPEG format and ShareSaveActivity.
        exportImage(() -> path != null
                        ? new BlendImageGenerator(path, 0, blendView.getStickerArray(), activity).generate()
                        : blendView.getBitmapForExport(),
                new File(StoragePaths.getShareDirectory(this), FileNameUtils.createFileName()),
                Bitmap.CompressFormat.JPEG, ShareSaveActivity.class, StringRes.errorGeneric);
    }

    @Override
    protected void onDestroy() {
        blendView.releaseResources();
        super.onDestroy();
    }

    /**
     * Applies a slider to the selected layer, and records the change when the finger lifts.
     */
    private abstract class StickerSeekListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Each subclass writes the progress into the one StickerData field that its slider
         * controls.
         */
        abstract void apply(StickerData sticker, int progress);

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The selection is looked up on each move, so the slider always edits the layer
            // selected now; without one, or on a change not made by the user, nothing changes.
            StickerData sticker = selectedStickerId > -1 ? blendView.findSticker(selectedStickerId) : null;
            if (fromUser && sticker != null) {
                apply(sticker, progress);
                blendView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The drag is recorded as one history step when the finger lifts, not once for every
            // progress value.
            blendView.saveState(true);
        }
    }
}
