/*
 * Robolectric tests that work the blend editor as a user would: it is opened through the same
 * helper the main screen uses, layers are dragged, scaled, rotated, flipped and deleted with
 * synthetic touches, opacity is set, and undo and redo are used. Results are checked against
 * pixels of the exported or saved composite. TestUi supplies the image files, gestures and layout
 * passes. Positions are given in export coordinates, and PAD shifts them into view coordinates.
 * Layer state is read through getStickerArray, and each gesture or button press is followed by a
 * layout pass so that reads see the new state.
 */
package com.obletix.blend.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import com.obletix.TestUi;
import com.obletix.ui.ShareSaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.blend.BlendImageHelper;
import app.blend.StickerData;
import res.ViewIds;
import sticker.Dimensions;

/**
 * The blend editor as a user works it. The background (200x100, blue) is shown at 1024x512 and
 * the layer (100x100, red left half, green right half) is placed centred at 256x256, so in the
 * export the layer spans x 384..640, y 128..384; on screen everything sits 10 px further on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlendImageActivityTest {

    /**
     * The offset between export coordinates and screen coordinates. The layer centre at 512,256 is
     * touched at 522,266.
     */
    private static final float PAD = 10;
    /**
     * A bare activity used only to catch the intent the helper starts. JUnit builds a fresh
     * instance for each test, so each test gets its own.
     */
    private Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    private BlendImageActivity activity;
    private BlendImageView view;

    private Uri layer() {
        return TestUi.png("layer.png", TestUi.stripes(100, 100, Color.RED, Color.GREEN));
    }

    private Uri background() {
        return TestUi.png("back.png", TestUi.stripes(200, 100, Color.BLUE));
    }

    /** Opens the editor through the helper the main screen uses. */
    private void open(Uri layer, Uri background) {
        // The null argument passes nothing for the helper's third parameter.
        BlendImageHelper.openBlendEditor(caller, layer, null, background);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // The editor is built from the very intent the helper started, so its extras reach the
        // editor unchanged.
        activity = Robolectric.buildActivity(BlendImageActivity.class, intent).setup().get();
        view = activity.findViewById(ViewIds.blendView);
        // The layer arrives asynchronously. The wait is made only when a layer was passed, because
        // with none the array stays empty and the wait would never be met.
        if (layer != null) {
            TestUi.waitFor(() -> view.getStickerArray().size() == 1);
        }
        TestUi.layout(activity);
    }

    private StickerData layerData() {
        return view.getStickerArray().get(0);
    }

    /** The composite as exported, after a tap on the empty corner has cleared the selection. */
    private Bitmap export() {
        // The point 15,15 on screen is 5,5 in the export, inside the background and far from the
        // layer, so the tap only clears the selection.
        TestUi.tap(view, 15, 15);
        return view.getBitmapForExport();
    }

    /** Screen point of a corner of the layer: 0 top left (delete), 1 top right (rotate), 2 bottom right (scale), 3 bottom left (flip). */
    private float[] corner(int i) {
        StickerData s = layerData();
        // Dimensions.corners places the four corners from the centre, base size, scales and
        // rotation in export coordinates, and PAD then moves them onto the screen.
        Dimensions c = Dimensions.corners(s.position, s.baseWidth, s.baseHeight, s.scaleX, s.scaleY, s.rotation)[i];
        return new float[]{c.x() + PAD, c.y() + PAD};
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // A layout pass after the click, so views shown or hidden by it have their bounds before
        // the test reads them.
        TestUi.layout(activity);
    }

    @Test
    public void extrasLoadBothImagesComposedInTheExport() {
        open(layer(), background());
        // The 200x100 background is scaled by 5.12 to 1024x512.
        assertEquals(1024, view.getBackBitmap().getWidth());
        assertEquals(512, view.getBackBitmap().getHeight());
        Bitmap out = export();
        // The layer spans x 384..640, so x 450 lies in its red half (384..512) and x 600 in its
        // green half (512..640).
        assertEquals(Color.RED, out.getPixel(450, 256));
        assertEquals(Color.GREEN, out.getPixel(600, 256));
        assertEquals(Color.BLUE, out.getPixel(50, 50));
    }

    @Test
    public void newTallLayerFitsHalfTheBackgroundAndExportsWithoutTheSelectionTint() {
        // A 100x200 layer is fitted to half the background height: 128x256, centred at 512,256, so
        // it spans x 448..576 and y 128..384.
        open(TestUi.png("tall.png", TestUi.stripes(100, 200, Color.RED)), background());
        Bitmap out = view.getBitmapForExport(); // the new layer is still selected
        assertEquals(Color.RED, out.getPixel(512, 256));
        assertEquals(Color.BLUE, out.getPixel(512, 60)); // 256 high: y 128..384
    }

    @Test
    public void colourOrGalleryBackgroundAndAGalleryLayer() {
        open(null, null);
        click(ViewIds.blendColorButton);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Each swatch shows its own colour, though all share one background resource.
        assertEquals(Color.WHITE, ((GradientDrawable) dialog.findViewById(ViewIds.swatchOne).getBackground()).getColor().getDefaultColor());
        // Choosing a swatch does not change anything until OK is pressed.
        dialog.findViewById(ViewIds.swatchThree).performClick();        // black
        dialog.findViewById(ViewIds.buttonOk).performClick();
        assertEquals(Color.BLACK, view.getBackBitmap().getPixel(5, 5));

        click(ViewIds.blendAddButton);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The add button and the background button use different request codes, and the test pins
        // both.
        assertEquals(717, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(layer()));
        TestUi.waitFor(() -> view.getStickerArray().size() == 1);
        // A newly added layer is selected, so its options are shown.
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.blendStickerOptions).getVisibility());
        Bitmap out = export();
        assertEquals(Color.BLACK, out.getPixel(5, 5));
        // The layer is centred, so a point 10 px left of the centre falls in its red half.
        assertEquals(Color.RED, out.getPixel(out.getWidth() / 2 - 10, out.getHeight() / 2));

        click(ViewIds.blendBackgroundButton);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(716, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(background()));
        // The background loads asynchronously; the test waits until the corner pixel turns blue.
        TestUi.waitFor(() -> view.getBackBitmap().getPixel(5, 5) == Color.BLUE);
        // Replacing the background keeps the layer already placed.
        assertEquals(1, view.getStickerArray().size());
    }

    @Test
    public void dragMovesTheLayer() {
        open(layer(), background());
        // The drag starts at the layer centre on screen, makes a short first move, and ends 100 px
        // further right, so the centre goes from 512 to 612.
        TestUi.drag(view, 522, 266, 550, 266, 622, 266, 622, 266);
        assertEquals(612, layerData().position.x(), 0.5f);
        Bitmap out = export();
        // Moved 100 px, the layer spans x 484..740 with green from 612, so x 440 shows the
        // background and x 700 shows green.
        assertEquals(Color.BLUE, out.getPixel(440, 256));
        assertEquals(Color.GREEN, out.getPixel(700, 256));
    }

    @Test
    public void handlesScaleRotateFlipAndDelete() {
        open(layer(), background());
        float[] c = corner(2);
        // The bottom-right corner starts 128,128 from the centre. Dragging it 64 px along each
        // axis puts it at 192,192, which is 1.5 times as far, so the scale goes from 2.56 to 3.84.
        TestUi.drag(view, c[0], c[1], c[0] + 4, c[1] + 4, c[0] + 64, c[1] + 64, c[0] + 64, c[1] + 64);
        assertEquals(2.56f * 1.5f, layerData().scaleX, 0.01f);

        c = corner(3);
        // A tap on the bottom-left handle mirrors the layer.
        TestUi.tap(view, c[0], c[1]);
        Bitmap out = export();
        assertEquals(Color.GREEN, out.getPixel(400, 256));          // mirrored: green on the left
        TestUi.tap(view, 522, 266);                                 // select it again

        // Rotate from the top-right corner (at -45 degrees) to 43 degrees: 88 snaps to 90.
        c = corner(1);
        // The target point lies at the same distance from the layer centre as the corner, so the
        // pointer changes only its angle.
        double r = Math.hypot(c[0] - 522, c[1] - 266);
        float x = (float) (522 + r * Math.cos(Math.toRadians(43)));
        float y = (float) (266 + r * Math.sin(Math.toRadians(43)));
        TestUi.drag(view, c[0], c[1], c[0] + 3, c[1] + 3, x, y, x, y);
        assertEquals(90f, Dimensions.toDegrees(layerData().rotation), 0.01f);

        c = corner(0);
        // The top-left handle deletes the layer, which leaves the array empty.
        TestUi.tap(view, c[0], c[1]);
        assertTrue(view.getStickerArray().isEmpty());
    }

    @Test
    public void opacitySliderChangesTheExportedPixel() {
        open(layer(), background());
        SeekBar opacity = activity.findViewById(ViewIds.blendOpacitySeek);
        // A tap in the middle of the bar sets about half its range; 2 percentage points of slack
        // are allowed.
        TestUi.tap(opacity, opacity.getWidth() / 2f, opacity.getHeight() / 2f);
        assertEquals(50, layerData().opacityPercent, 2);
        int pixel = export().getPixel(450, 256);
        // Red at half opacity over blue gives about 128 red and 127 blue, with 8 levels of slack
        // for rounding.
        assertEquals(128, Color.red(pixel), 8);
        assertEquals(127, Color.blue(pixel), 8);
    }

    @Test
    public void undoAndRedoRestoreThePreviousAndNextState() {
        open(layer(), background());
        View undo = activity.findViewById(ViewIds.blendUndoButton);
        View redo = activity.findViewById(ViewIds.blendRedoButton);
        TestUi.drag(view, 522, 266, 550, 266, 622, 266, 622, 266);
        // Redo has nothing to offer until something has been undone.
        assertFalse(redo.isEnabled());

        undo.performClick();
        assertEquals(512, layerData().position.x(), 0.5f);
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertEquals(612, layerData().position.x(), 0.5f);
        // After the redo, the history is at its newest state, so only undo stays enabled.
        assertFalse(redo.isEnabled());
        assertTrue(undo.isEnabled());
    }

    @Test
    public void scaleOfALayerWithoutUniformScaleCanBeUndone() {
        open(layer(), background());
        // The layer is switched to non-uniform scaling before the handle drag, so undo is tested
        // on the other scaling path.
        layerData().uniformScale = false;
        float[] c = corner(2);
        TestUi.drag(view, c[0], c[1], c[0] + 4, c[1] + 4, c[0] + 64, c[1] + 64, c[0] + 64, c[1] + 64);
        // The same handle drag as in the uniform case grows scaleX past 3.
        assertTrue(layerData().scaleX > 3f);
        activity.findViewById(ViewIds.blendUndoButton).performClick();
        assertEquals(2.56f, layerData().scaleX, 0.01f);
    }

    @Test
    public void saveOpensShareSaveWithTheResult() {
        open(layer(), background());
        Bitmap saved = save();
        assertEquals(1024, saved.getWidth());
        assertEquals(512, saved.getHeight());
        // Ranges are used instead of exact colours to allow for small changes in the saved file's
        // colours.
        assertTrue(Color.red(saved.getPixel(450, 256)) > 200 && Color.blue(saved.getPixel(450, 256)) < 50);
        assertTrue(Color.blue(saved.getPixel(50, 50)) > 200);
    }

    @Test
    public void saveAfterAnUndoneBackgroundWritesTheBackgroundShown() {
        open(null, null);
        // Two 1024x768 backgrounds of different colours, so undo can be seen in a single pixel.
        pick(ViewIds.blendBackgroundButton, TestUi.png("a.png", TestUi.stripes(1024, 768, Color.BLUE)));
        pick(ViewIds.blendAddButton, layer());
        pick(ViewIds.blendBackgroundButton, TestUi.png("b.png", TestUi.stripes(1024, 768, Color.GREEN)));
        // Undo takes back the second background and leaves the first, blue one on show.
        activity.findViewById(ViewIds.blendUndoButton).performClick();
        assertEquals(Color.BLUE, view.getBackBitmap().getPixel(5, 5));
        assertTrue(Color.blue(save().getPixel(5, 5)) > 200);
    }

    /** Picks an image for the button's gallery request and waits until the view shows it. */
    private void pick(int button, Uri image) {
        click(button);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The current background and layer count are remembered, so the wait below can tell when
        // the new image has arrived.
        Bitmap back = view.getBackBitmap();
        int layers = view.getStickerArray().size();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // An added layer raises the count. A new background is detected by reference: it is a
        // different bitmap object from the one remembered.
        TestUi.waitFor(() -> button == ViewIds.blendAddButton ? view.getStickerArray().size() > layers
                : view.getBackBitmap() != back);
    }

    /** Save: returns the picture handed to the save screen. */
    private Bitmap save() {
        activity.findViewById(ViewIds.blendSaveButton).performClick();
        // A one-element array, so the lambda can hand the intent it took back out.
        Intent[] started = new Intent[1];
        // Each poll takes the next started intent, and intents without a component are passed over
        // until the save screen's intent appears.
        TestUi.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        Intent next = started[0];
        assertEquals(ShareSaveActivity.class.getName(), next.getComponent().getClassName());
        Uri file = next.getParcelableExtra("EXTRA_URI");
        // The save screen receives a file Uri, and its path is decoded directly.
        return BitmapFactory.decodeFile(file.getPath());
    }
}
