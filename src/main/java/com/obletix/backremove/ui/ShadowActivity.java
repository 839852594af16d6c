/*
 * Loads the image passed as EXTRA_URI on a worker thread, builds a ShadowRenderer from it and
 * shows its renders in the preview. Three seek bars and a colour picker change the renderer's
 * offset, blur, opacity and colour, and each change starts a new background render. A render
 * counter keeps only the newest result on screen. Until loading finishes the renderer is null, so
 * the controls and save do nothing, and once it exists it takes the seek bars' current positions.
 * Save renders once more and passes the result to exportImage as a timestamped PNG.
 */
package com.obletix.backremove.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.obletix.ui.BaseActivity;
import com.obletix.ui.ShareSavePngActivity;

import java.io.File;

import app.colorpicker.ColorPalette;
import app.dialogs.ColorPickerDialog;
import app.image.BitmapUtils;
import app.media.FileNameUtils;
import listeners.ColorSelectListener;
import res.LayoutIds;
import res.StringRes;
import res.ViewIds;
import sticker.ShadowRenderer;
import storage.StoragePaths;

/**
 * Adds a shadow behind a sticker: its offset, blur, opacity and colour, drawn by ShadowRenderer,
 * then hands the PNG to the PNG save screen.
 */
public class ShadowActivity extends BaseActivity {

    /**
     * Passed as the size argument to BitmapUtils.decodeSampledUri when loading the source.
     */
    private static final int IMAGE_SIZE = 2048;

    private Activity activity;
    private ImageView preview;
    private ShadowRenderer renderer;
    /**
     * Opaque black in ARGB; kept here so a colour picked before loading is applied once the
     * renderer exists.
     */
    private int shadowColor = 0xFF000000;
    /**
     * Generation number for render(); each call takes the next value.
     */
    private int renderCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        initWindow();
        setContentView(LayoutIds.activity_shadow);
        preview = (ImageView) findViewById(ViewIds.shadowPreview);

        // The second argument picks the setting: 0 offset, 1 blur, 2 opacity, matching the
        // branches in bindSeekBar.
        bindSeekBar(ViewIds.shadowOffsetSeek, 0);
        bindSeekBar(ViewIds.shadowBlurSeek, 1);
        bindSeekBar(ViewIds.shadowOpacitySeek, 2);
        findViewById(ViewIds.shadowColorButton).setOnClickListener(v -> ColorPickerDialog.open(activity, shadowColor,
                ColorPalette.getColors(ColorPalette.ColorTarget.Shadow), getString(StringRes.shadow_color),
                new ColorSelectListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // Saved even without a renderer, so the colour is applied when loading
                        // completes.
                        shadowColor = color;
                        ColorPalette.addColor(color, ColorPalette.ColorTarget.Shadow);
                        if (renderer != null) {
                            renderer.setColor(color);
                            render();
                        }
                    }
                }));
        findViewById(ViewIds.shadowSaveButton).setOnClickListener(v -> save());

        // A missing extra leaves source null below, which shows the load error and closes the
        // screen.
        final Uri uri = getIntent().getParcelableExtra("EXTRA_URI");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap source = uri != null ? BitmapUtils.decodeSampledUri(activity, uri, IMAGE_SIZE) : null;
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        if (source == null) {
                            Toast.makeText(activity, StringRes.imageLoadError, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // Seek bar moves made during loading were ignored, so the renderer reads
                        // their current progress here.
                        renderer = new ShadowRenderer(source);
                        renderer.setColor(shadowColor);
                        renderer.setOffset(((SeekBar) findViewById(ViewIds.shadowOffsetSeek)).getProgress());
                        renderer.setBlurPercent(((SeekBar) findViewById(ViewIds.shadowBlurSeek)).getProgress());
                        renderer.setOpacity(((SeekBar) findViewById(ViewIds.shadowOpacitySeek)).getProgress());
                        render();
                    }
                });
            }
        }).start();
        initBannerAd();
    }

    private void bindSeekBar(int id, final int setting) {
        ((SeekBar) findViewById(id)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (renderer == null) {
                    return;
                }
                // The final else handles 2 and any other value as opacity.
                if (setting == 0) {
                    renderer.setOffset(progress);
                } else if (setting == 1) {
                    renderer.setBlurPercent(progress);
                } else {
                    renderer.setOpacity(progress);
                }
                render();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Renders on a worker thread; only the newest render reaches the preview.
     */
    private void render() {
        // Example: three quick slider moves start renders 1, 2 and 3; if render 2 ends last, 2
        // differs from renderCount 3 and its bitmap is dropped.
        final int count = ++renderCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = renderer.render(activity);
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        if (count == renderCount) {
                            preview.setImageBitmap(result);
                        }
                    }
                });
            }
        }).start();
    }

    private void save() {
        if (renderer == null) {
            return;
        }
        // Renders afresh for export instead of reusing the preview bitmap, and names the file from
        // a timestamp.
        exportImage(() -> renderer.render(activity), new File(StoragePaths.getExportDir(this), FileNameUtils.makeTimeStampPlus() + ".png"),
                Bitmap.CompressFormat.PNG, ShareSavePngActivity.class, StringRes.error_saving);
    }
}
