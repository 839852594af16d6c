/*
 * Builds the collage screen around a CollageView and a horizontal strip of layout thumbnails,
 * where tapping a thumbnail sets the view's layout. Images come from the starting intent or the
 * gallery; each is decoded on a worker thread, put into the view, and then the next empty cell is
 * selected. The view only has its cells after its first draw, so a starting image and a stored
 * collage wait in pendingUri and pendingRestore until onDrawDone. onPause writes the collage to
 * CollageStore unless a restore is still waiting, and onCreate reads it back when it has no image
 * to start with.
 */
package com.obletix.collage.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obletix.collage.data.CollageStoreData;
import com.obletix.ui.BaseActivity;
import com.obletix.ui.ShareSaveActivity;

import java.io.File;
import java.util.ArrayList;

import app.collage.store.CollageStore;
import app.colorpicker.ColorPalette;
import app.dialogs.ColorPickerDialog;
import app.image.BitmapUtils;
import app.media.Constants;
import app.media.FileNameUtils;
import listener.DrawDoneListener;
import listeners.ColorSelectListener;
import pc.CollageLayout;
import pc.CollageLayouts;
import res.LayoutIds;
import res.StringRes;
import res.ViewIds;
import storage.StoragePaths;
import templates.CollageItem;

/**
 * The collage screen: a layout from the thumbnail strip, an image in each cell, spacing, corners,
 * line and background colours, and the result handed to the save screen. The collage is stored
 * when the screen pauses and restored when it opens without an image or is recreated.
 */
public class CollageActivity extends BaseActivity implements CollageThumbnailAdapter.SelectionListener,
        CollageView.CollageListener, DrawDoneListener {

    /**
     * Request code matched in onActivityResult for every gallery pick on this screen.
     */
    private static final int REQUEST_PICK_IMAGE = 714;
    /**
     * Bound passed to decodeSampledUri for each picked image.
     */
    private static final int IMAGE_SIZE = 1024;

    private Activity activity;
    private CollageView collageView;
    private CollageThumbnailAdapter adapter;
    /**
     * A stored collage not yet put into the view. While it is set, onPause skips saving, so the
     * store is not overwritten by the empty layout.
     */
    private CollageStoreData pendingRestore;
    /**
     * The image the screen was started with, held until the first draw has made the cells.
     */
    private Uri pendingUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        initWindow();
        setContentView(LayoutIds.activity_collage);

        collageView = (CollageView) findViewById(ViewIds.collageView);
        collageView.setCollageListener(this);
        collageView.setDrawDoneListener(this);

        // One item per layout in the order CollageLayouts gives, so an adapter position is also an
        // index into that list in onItemSelected.
        ArrayList items = new ArrayList();
        for (Object layout : CollageLayouts.getLayouts()) {
            items.add(new CollageItem((CollageLayout) layout));
        }
        RecyclerView layoutList = (RecyclerView) findViewById(ViewIds.collageLayoutList);
        layoutList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        adapter = new CollageThumbnailAdapter(this, items, this);
        layoutList.setAdapter(adapter);

        // A recreated screen comes back from the store, not from the image it was started with.
        Uri uri = savedInstanceState == null ? (Uri) getIntent().getParcelableExtra("EXTRA_URI") : null;
        int position = 0;
        if (uri == null) {
            pendingRestore = CollageStore.load(this);
            if (pendingRestore != null) {
                // indexOfLayout returning -1 for an unknown id becomes 0 through Math.max, so the
                // first layout is used.
                position = Math.max(0, CollageLayouts.indexOfLayout(pendingRestore.collageId));
            }
        }
        // Position 0 is also used when starting with an image or with nothing stored.
        adapter.setSelectedPosition(position);
        pendingUri = uri;

        setupControls();
        initBannerAd();
    }

    private void setupControls() {
        findViewById(ViewIds.collageAddButton).setOnClickListener(v -> pickImage());
        findViewById(ViewIds.collageRotateButton).setOnClickListener(v -> collageView.rotateSelectedImage());
        findViewById(ViewIds.collageBackgroundButton).setOnClickListener(v -> ColorPickerDialog.open(activity,
                collageView.getBorderColor(), ColorPalette.getColors(ColorPalette.ColorTarget.Background),
                getString(StringRes.background_color), new ColorSelectListener() {
                    @Override
                    public void onColorSelected(int color) {
                        collageView.setBorderColor(color);
                        collageView.invalidate();
                        ColorPalette.addColor(color, ColorPalette.ColorTarget.Background);
                        // The background palette is saved after the new colour is added, so the
                        // colour is kept for the next picker.
                        ColorPalette.saveSlot(activity, ColorPalette.ColorTarget.Background);
                    }
                }));
        findViewById(ViewIds.collageLineButton).setOnClickListener(v -> ColorPickerDialog.open(activity,
                collageView.lineColor, ColorPalette.getColors(ColorPalette.ColorTarget.Line),
                getString(StringRes.line_color), new ColorSelectListener() {
                    @Override
                    public void onColorSelected(int color) {
                        collageView.setLineColor(color);
                        // A zero line width is raised to 3 so that picking a colour gives a
                        // visible line; a width already set is kept.
                        if (collageView.getLineWidth() == 0) {
                            collageView.setLineWidth(3);
                        }
                        collageView.invalidate();
                        ColorPalette.addColor(color, ColorPalette.ColorTarget.Line);
                        ColorPalette.saveSlot(activity, ColorPalette.ColorTarget.Line);
                    }
                }));
        findViewById(ViewIds.collageSaveButton).setOnClickListener(v -> exportCollage());

        ((SeekBar) findViewById(ViewIds.collageSpacingSeek)).setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    collageView.setBorderPercent(progress);
                }
            }
        });
        ((SeekBar) findViewById(ViewIds.collageCornersSeek)).setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    collageView.setRoundedCornersRel(progress);
                    collageView.invalidate();
                }
            }
        });
    }

    @Override
    public void onItemSelected(int position) {
        // The position indexes the same list the thumbnail items were built from, and the spacing
        // slider is then set from the chosen layout's border percent.
        collageView.setCollageLayout((CollageLayout) CollageLayouts.getLayouts().get(position));
        ((SeekBar) findViewById(ViewIds.collageSpacingSeek)).setProgress(collageView.getBorderPercent());
    }

    @Override
    public void onCleared() {
        // A cleared cell opens the gallery at once to fill it again.
        pickImage();
    }

    @Override
    public void onMessage(int msgType) {
        // msgType is used directly as a string resource id for the toast.
        Toast.makeText(this, msgType, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The corner slider's progress is restored by the super call, so it is read back
        // afterwards and given to the view.
        collageView.setRoundedCornersRel(((SeekBar) findViewById(ViewIds.collageCornersSeek)).getProgress());
    }

    /**
     * The first draw of a layout fits every image and computes the cells, so a stored collage or
     * a shared image is put in after it.
     */
    @Override
    public void onDrawDone(int code) {
        // The starting image goes in first, and then any stored collage; each field is cleared so
        // that later draws do not repeat the work.
        if (pendingUri != null) {
            loadImage(pendingUri);
            pendingUri = null;
        }
        if (pendingRestore != null) {
            // Cleared before restoring, so later draws skip this block and onPause can save again.
            final CollageStoreData data = pendingRestore;
            pendingRestore = null;
            // The stored bitmaps are loaded here on the main thread, in the same call that
            // restores them into the view.
            SparseArray bitmaps = CollageStore.loadBitmaps(this, data);
            collageView.restoreState(bitmaps, data);
            ((SeekBar) findViewById(ViewIds.collageSpacingSeek)).setProgress(data.borderPercent);
        }
    }

    private void pickImage() {
        Constants.openGallery(this, REQUEST_PICK_IMAGE, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            loadImage(data.getData());
        }
    }

    private void loadImage(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapUtils.decodeSampledUri(activity, uri, IMAGE_SIZE);
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        // A failed decode only shows a toast; the cells stay as they were.
                        if (bitmap != null) {
                            collageView.setImage(bitmap);
                            collageView.selectNextEmptyCell();
                            collageView.invalidate();
                        } else {
                            Toast.makeText(activity, StringRes.imageLoadError, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void exportCollage() {
        // A null export means there is nothing to save, and the user is told so instead.
        final Bitmap bitmap = collageView.getBitmapForExport();
        if (bitmap == null) {
            Toast.makeText(this, StringRes.collage_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The bitmap is already made, so the supplier only returns it; the file gets a new name in
        // the share directory and is written as JPEG.
        exportImage(() -> bitmap, new File(StoragePaths.getShareDirectory(this), FileNameUtils.createFileName()),
                Bitmap.CompressFormat.JPEG, ShareSaveActivity.class, StringRes.errorGeneric);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CollageLayout layout = collageView.getCollageLayout();
        // Nothing is stored without a layout, or while a stored collage is still waiting, since
        // that would replace it.
        if (layout != null && pendingRestore == null) {
            CollageStore.save(this, layout.getLayoutId(), collageView.lineColor, collageView.getBorderColor(),
                    collageView.getLineWidth(), collageView.getCollageDataArray(), collageView.getBorderPercent());
        }
    }

    @Override
    protected void onDestroy() {
        // Images are recycled only when the screen is finishing; a recreated screen restores from
        // the store that onPause wrote.
        if (isFinishing()) {
            collageView.recycleImages();
        }
        super.onDestroy();
    }

    /**
     * Empty touch callbacks, so that each slider only overrides onProgressChanged.
     */
    private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
