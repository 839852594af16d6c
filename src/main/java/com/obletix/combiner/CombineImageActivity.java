/*
 * Reads the image list from CombineListStore under the intent's arrayKey, and closes at once when
 * that list is missing or empty. Each control stores its setting in a field and calls
 * updatePreview, which combines the images on a worker thread from a snapshot of the settings and
 * shows only the newest result. Both the preview and the save run the static combine while holding
 * the class lock, then recycle the items' full bitmaps. Saving chooses PNG or JPEG from the items'
 * transparency, writes the file off the main thread, and then either returns it to the app that
 * asked for it or opens the save screen.
 */
package com.obletix.combiner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.imagecombinersource.FileSharer;
import com.obletix.ui.BaseActivity;
import com.obletix.ui.ShareSaveActivity;

import java.io.File;
import java.util.ArrayList;

import app.colorpicker.ColorPalette;
import app.combine.CombineCache;
import app.combine.CombineItem;
import app.combine.CombineListStore;
import app.dialogs.ColorPickerDialog;
import app.image.LineDrawer;
import app.media.FileNameUtils;
import listener.CombineLineListener;
import listeners.ColorSelectListener;
import res.LayoutIds;
import res.StringRes;
import res.ViewIds;
import sticker.CombineLine;
import storage.StoragePaths;

/**
 * The combine screen: joins the editor's images one after another, side by side or one under
 * another, with spacing, a line between them and a background colour, and hands the result to
 * the save screen (or, in picker mode, back to the app that asked for an image).
 */
public class CombineImageActivity extends BaseActivity {

    /**
     * Long-side bound passed to scaleLongSide for the bitmap shown in the preview.
     */
    private static final int PREVIEW_SIZE = 1024;

    private Activity activity;
    private ArrayList images;
    private boolean isPicker;
    private boolean vertical = false;
    private int spacingPercent = 0;
    private int backgroundColor = 0xFFFFFFFF;
    /**
     * The line dialog edits this object in place; previews work on a copy of its size and colour,
     * while saving uses it directly.
     */
    private final CombineLine line = new CombineLine();
    private ImageView preview;
    /**
     * Counts preview requests. A finished preview is shown only if no newer request was made: with
     * requests 3 and 4 both running, 3 finishing last is dropped because previewCount is 4.
     */
    private int previewCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        initWindow();
        setContentView(LayoutIds.activity_combine_image);

        images = CombineListStore.getList(getIntent().getLongExtra("arrayKey", -1));
        isPicker = getIntent().getBooleanExtra("isPicker", false);
        // A null or empty list shows a toast and finishes; the return skips the rest of the setup,
        // which would need the views and the list.
        if (images == null || images.isEmpty()) {
            Toast.makeText(this, StringRes.noImagesMessage, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        preview = findViewById(ViewIds.combinePreview);

        final TextView orientationButton = findViewById(ViewIds.combineOrientationText);
        findViewById(ViewIds.combineOrientationButton).setOnClickListener(v -> {
            vertical = !vertical;
            orientationButton.setText(vertical ? StringRes.combine_vertical : StringRes.combine_horizontal);
            updatePreview();
        });
        ((SeekBar) findViewById(ViewIds.combineSpacingSeek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Spacing is stored on every move, but the preview is only rebuilt when the touch
                // ends.
                spacingPercent = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updatePreview();
            }
        });
        findViewById(ViewIds.combineLineButton).setOnClickListener(v ->
                app.picker.ColorPickerDialog.newInstance(new CombineLineListener() {
                    @Override
                    public void onLineChanged(CombineLine changed) {
                        // The dialog was given the line field itself, so the preview is rebuilt
                        // from that field without using the argument.
                        updatePreview();
                    }
                }, line).show(getSupportFragmentManager(), "line"));
        findViewById(ViewIds.combineBackgroundButton).setOnClickListener(v -> ColorPickerDialog.open(activity, backgroundColor,
                ColorPalette.getColors(ColorPalette.ColorTarget.Background), getString(StringRes.background_color),
                new ColorSelectListener() {
                    @Override
                    public void onColorSelected(int color) {
                        backgroundColor = color;
                        ColorPalette.addColor(color, ColorPalette.ColorTarget.Background);
                        updatePreview();
                    }
                }));
        findViewById(ViewIds.combineSaveButton).setOnClickListener(v -> saveResult());

        updatePreview();
        initBannerAd();
    }

    private void updatePreview() {
        final int count = ++previewCount;
        // The settings are copied on the main thread so that changes made while this render runs
        // do not mix into it.
        final boolean previewVertical = vertical;
        final int previewSpacing = spacingPercent;
        final int previewBackground = backgroundColor;
        final CombineLine previewLine = copyOf(line);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap combined;
                // A single class-wide lock lets preview and save combines run one at a time, with
                // the loading and recycling of full bitmaps inside it.
                synchronized (CombineImageActivity.class) {
                    combined = combine(activity, images, previewVertical, previewSpacing, previewLine, previewBackground);
                    recycleFullBitmaps(images);
                }
                // Scaling happens outside the lock; a null combine leaves the current preview as
                // it is.
                final Bitmap scaled = combined == null ? null : app.image.BitmapUtils.scaleLongSide(combined, PREVIEW_SIZE);
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        if (count == previewCount && scaled != null) {
                            preview.setImageBitmap(scaled);
                        }
                    }
                });
            }
        }).start();
    }

    private static CombineLine copyOf(CombineLine source) {
        CombineLine copy = new CombineLine();
        copy.size = source.size;
        copy.color = source.color;
        return copy;
    }

    /**
     * The items keep their full bitmaps until recycled. Each combine lets go of them under one lock,
     * so that no other combine draws a recycled bitmap and a later rotation in the editor is used.
     */
    private static void recycleFullBitmaps(ArrayList items) {
        for (Object o : items) {
            ((CombineItem) o).recycleFullBitmap();
        }
    }

    /**
     * Joins the images in their order. Side by side they are scaled to the smallest height, one
     * under another to the smallest width. The gap between two images is spacingPercent of that
     * size (and at least the line's width), filled with the background, with the line drawn down
     * its middle; the images keep their own transparency. Returns null when no image can be read.
     */
    public static Bitmap combine(Context context, ArrayList items, boolean vertical, int spacingPercent, CombineLine line, int background) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (Object o : items) {
            Bitmap bitmap = ((CombineItem) o).loadFullBitmap(context);
            if (bitmap != null) {
                bitmaps.add(bitmap);
            }
        }
        if (bitmaps.isEmpty()) {
            return null;
        }
        // common is the smallest height when side by side, or the smallest width when one under
        // another; every image is scaled to it.
        int common = Integer.MAX_VALUE;
        for (Bitmap b : bitmaps) {
            common = Math.min(common, vertical ? b.getWidth() : b.getHeight());
        }
        int lineWidth = line != null ? line.size : 0;
        // Example: common 300 and spacing 5 give Math.round(15f) = 15; a line of size 40 raises
        // the gap to 40.
        int gap = Math.max(Math.round(common * spacingPercent / 100f), lineWidth);
        // Gaps go only between images, so n images have n - 1 of them.
        int length = gap * (bitmaps.size() - 1);
        int[] sizes = new int[bitmaps.size()];
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap b = bitmaps.get(i);
            // Each length keeps its image's aspect ratio: side by side, 800x400 with common 300
            // becomes Math.round(800 * 300 / 400f) = 600 wide.
            sizes[i] = vertical ? Math.round((float) b.getHeight() * common / b.getWidth())
                    : Math.round((float) b.getWidth() * common / b.getHeight());
            length += sizes[i];
        }
        // With two images of lengths 600 and 450 and a gap of 40, side by side gives a 1090 by 300
        // bitmap.
        Bitmap result = Bitmap.createBitmap(vertical ? common : length, vertical ? length : common, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(background);
        Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        // With no line, lineWidth is 0, so this colour is never drawn.
        linePaint.setColor(line != null ? line.color : 0);
        int offset = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            Rect target = vertical ? new Rect(0, offset, common, offset + sizes[i]) : new Rect(offset, 0, offset + sizes[i], common);
            canvas.drawBitmap(bitmaps.get(i), null, target, bitmapPaint);
            offset += sizes[i];
            if (i < bitmaps.size() - 1) {
                // Only the gaps are filled with the background. Nothing is painted under the
                // images, so their transparent pixels stay transparent in the new ARGB_8888
                // bitmap.
                canvas.drawRect(vertical ? new Rect(0, offset, common, offset + gap) : new Rect(offset, 0, offset + gap, common), backgroundPaint);
                if (lineWidth > 0) {
                    // The line is centred in the gap: after a 600-long image with a gap of 40, the
                    // middle is at 620.
                    float middle = offset + gap / 2f;
                    if (vertical) {
                        LineDrawer.drawLine(canvas, 0, middle, common, middle, linePaint);
                    } else {
                        LineDrawer.drawLine(canvas, middle, 0, middle, common, linePaint);
                    }
                }
                // Moves past the gap so the next image starts right after it.
                offset += gap;
            }
        }
        return result;
    }

    /**
     * Writes a PNG when an image has transparency (or the setting asks for it), else a JPEG.
     */
    private void saveResult() {
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap combined;
                boolean png;
                synchronized (CombineImageActivity.class) {
                    // Saving reads the current fields, not a snapshot, and redraws at full size
                    // instead of reusing the preview.
                    combined = combine(activity, images, vertical, spacingPercent, line, backgroundColor);
                    // Each item's transparency is updated before CombineCache chooses the format,
                    // all under the same lock as the combine.
                    for (Object o : images) {
                        ((CombineItem) o).updateTransparency();
                    }
                    png = CombineCache.savesAsPng(activity, images);
                    recycleFullBitmaps(images);
                }
                // The file extension follows the chosen format.
                final File file = new File(StoragePaths.getShareDirectory(activity), FileNameUtils.makeTimeStampPlus() + (png ? ".png" : ".jpg"));
                // Stays false when nothing could be combined or the write throws, which leads to
                // the error toast.
                boolean written = false;
                if (combined != null) {
                    try {
                        written = writeImage(combined, file, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final boolean success = written;
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        if (!success) {
                            Toast.makeText(activity, StringRes.errorGeneric, Toast.LENGTH_SHORT).show();
                        } else if (isPicker) {
                            // In picker mode the file's path goes back to the app that asked for
                            // an image, instead of opening the save screen.
                            FileSharer.returnAttachement(activity, file.getAbsolutePath(), null, false);
                        } else {
                            Intent intent = new Intent(activity, ShareSaveActivity.class);
                            // The save screen gets a file uri for the written image.
                            intent.putExtra("EXTRA_URI", Uri.fromFile(file));
                            startActivity(intent);
                        }
                    }
                });
            }
        }).start();
    }
}
