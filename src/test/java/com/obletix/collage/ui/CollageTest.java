/*
 * Robolectric tests that do the collage jobs end to end on a 1080x1920 window at mdpi, so one dp
 * is one pixel. The helpers keep controller, activity and view pointing at the live screen across
 * open and recreate, and every draw first idles the main looper, measures and lays out the window,
 * and renders the collage view into a bitmap. Touches are synthesised at fractions of the view's
 * size and passed straight to onTouchEvent. Export presses save and decodes the JPEG handed to the
 * save screen. Colours are compared per channel with a tolerance of 40, and the stored collage is
 * cleared before each test so restores start empty.
 */
package com.obletix.collage.ui;

import static com.obletix.TestUi.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.obletix.ui.ShareSaveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.collage.store.CollageStore;
import app.colorpicker.ColorStore;
import app.media.BitmapCache;
import app.media.Preferences;
import pc.CollageCell;
import pc.CollageLayout;
import pc.CollageLayouts;
import res.ColorRes;
import res.StringRes;
import res.ViewIds;
import storage.StoragePaths;
import templates.CollageItem;

/**
 * The collage jobs as a user does them: a layout, images in cells, moving, zooming, rotating and
 * removing them, spacing and colours, export, leaving and coming back, and a shared image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class CollageTest {

    /**
     * The application context, used for files, preferences and resources in every test.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Kept so tests can pause, destroy or recreate the screen.
     */
    private ActivityController<CollageActivity> controller;
    private CollageActivity activity;
    private CollageView view;

    @Before
    public void emptyStore() {
        // Clears any collage stored by an earlier test, so a newly opened screen starts empty.
        CollageStore.clear(context);
    }

    @Test
    public void layoutFromTheStripGivesTheViewItsAspectAndCells() {
        open(new Intent(context, CollageActivity.class));
        chooseLayout(2); // two cells side by side, twice as wide as high
        assertEquals(2f, view.getWidth() / (float) view.getHeight(), 0.01f);

        chooseLayout(11); // a tall cell on the left, three on the right
        Bitmap screen = draw();
        // Layout 11 splits the width in half and the right column in thirds. The first two points
        // lie on those cell boundaries and read black, while the third lies inside the empty left
        // cell.
        int w = view.getWidth(), h = view.getHeight();
        assertEquals(Color.BLACK, screen.getPixel(w / 2, h / 6));
        assertEquals(Color.BLACK, screen.getPixel(w * 3 / 4, h / 3));
        assertEquals(context.getColor(ColorRes.empty_cell), screen.getPixel(w / 4, h / 3));

        chooseLayout(0); // one cell above the other; the cells follow when the window gets shorter
        // A window 1500 high forces the cells to follow; the point at half the height then lies on
        // the boundary between the upper and lower cell.
        screen = draw(1500);
        assertEquals(Color.BLACK, screen.getPixel(view.getWidth() / 4, view.getHeight() / 2));
    }

    @Test
    public void holderReboundToACachedThumbnailKeepsIt() throws Exception {
        open(new Intent(context, CollageActivity.class));
        // A raw list of 1001 slots, most of them null. Only positions 0 and 1000 hold an item, and
        // it is the same item.
        ArrayList items = new ArrayList(Collections.nCopies(1001, null));
        items.set(0, new CollageItem((CollageLayout) CollageLayouts.getLayouts().get(0)));
        items.set(1000, items.get(0)); // a position no other thumbnail has taken
        CollageThumbnailAdapter adapter = new CollageThumbnailAdapter(activity, items, p -> { });
        CollageThumbnailHolder holder = adapter.onCreateViewHolder(activity.findViewById(ViewIds.collageLayoutList), 0);
        // The bitmap is stored in the cache under "collPrev_light0" before binding, so a bind to
        // position 0 can take it directly.
        BitmapCache.getInstance().putBitmap("collPrev_light0", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Bitmap cached = BitmapCache.getInstance().getBitmap("collPrev_light0");
        // The holder is bound first to 1000 and at once rebound to 0. The late result for 1000
        // must not replace the cached thumbnail for 0.
        adapter.bindThumbnail(holder, 1000);
        adapter.bindThumbnail(holder, 0);
        Thread.sleep(500); // the first thumbnail is built and posted back
        ShadowLooper.idleMainLooper();
        assertSame(cached, ((BitmapDrawable) holder.thumbnail.getDrawable()).getBitmap());
    }

    @Test
    public void tappedEmptyCellTakesThePickedImageAndTheNextGoesToTheNextEmptyCell() throws Exception {
        open(new Intent(context, CollageActivity.class));
        chooseLayout(1); // two tall cells side by side
        // Tapping the right cell makes it the target for the next pick.
        tap(0.75f, 0.5f);
        answerPicker(image("red.png", 100, 100, Color.RED, Color.RED));
        Bitmap out = export();
        assertColor(Color.RED, out, 0.75f, 0.5f);
        // The unfilled left cell exports as white.
        assertColor(Color.WHITE, out, 0.25f, 0.5f);

        // The add button needs no tap, because it fills the next empty cell, here the left one.
        activity.findViewById(ViewIds.collageAddButton).performClick();
        answerPicker(image("blue.png", 100, 100, Color.BLUE, Color.BLUE));
        out = export();
        assertColor(Color.BLUE, out, 0.25f, 0.5f);
        assertColor(Color.RED, out, 0.75f, 0.5f);
    }

    @Test
    public void dragMovesAndPinchScalesTheImageInItsCell() throws Exception {
        openWithImageInFirstCell(image("red.png", 100, 100, Color.RED, Color.RED));
        tap(0.25f, 0.5f); // select it
        assertColor(Color.RED, export(), 0.05f, 0.5f);

        // The drag moves the image right by a tenth of the view's width.
        drag(0.25f, 0.5f, 0.35f, 0.5f);
        Bitmap out = export();
        assertColor(Color.WHITE, out, 0.05f, 0.5f); // moved right by a tenth of the view
        assertColor(Color.RED, out, 0.15f, 0.5f);
        assertColor(Color.WHITE, out, 0.3f, 0.2f);

        long t = gesture();
        touch(MotionEvent.ACTION_DOWN, t, 0.25f, 0.5f);
        // The pointer index sits in the bits above ACTION_POINTER_INDEX_SHIFT, so this is the
        // second finger going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 0.25f, 0.4f, 0.25f, 0.6f);
        touch(MotionEvent.ACTION_MOVE, t, 0.25f, 0.4f, 0.25f, 0.6f);
        // The fingers spread from 0.2 to 0.3 of the view's height apart, which scales the image by
        // 1.5.
        touch(MotionEvent.ACTION_MOVE, t, 0.25f, 0.35f, 0.25f, 0.65f);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 0.25f, 0.35f, 0.25f, 0.65f);
        touch(MotionEvent.ACTION_UP, t, 0.25f, 0.35f);
        out = export();
        assertColor(Color.RED, out, 0.3f, 0.2f); // 1.5 times as large
        assertColor(Color.WHITE, out, 0.3f, 0.1f);
    }

    @Test
    public void rotateTurnsTheImageAndTheDeleteIconRemovesIt() throws Exception {
        openWithImageInFirstCell(image("halves.png", 100, 50, Color.RED, Color.BLUE));
        tap(0.25f, 0.5f);
        activity.findViewById(ViewIds.collageRotateButton).performClick();
        // Red above blue means the red-left, blue-right image has turned by 90 degrees. The check
        // repeats until the drawn frame shows it.
        waitFor(() -> near(Color.RED, draw(), 0.25f, 0.1f) && near(Color.BLUE, draw(), 0.25f, 0.9f));

        // 0.65 x 0.56 x 35 x density, which is 12.74 px at mdpi. The tap below lands that far in
        // from the top-right corner of the selected left cell, whose right edge is at half the
        // width.
        float icon = 0.65f * 0.56f * 35 * context.getResources().getDisplayMetrics().density;
        long t = gesture();
        touch(MotionEvent.ACTION_DOWN, t, 0.5f - icon / view.getWidth(), icon / view.getHeight());
        touch(MotionEvent.ACTION_UP, t, 0.5f - icon / view.getWidth(), icon / view.getHeight());
        draw();
        activity.findViewById(ViewIds.collageSaveButton).performClick();
        // With the only image removed, saving refuses with a toast instead of starting the save
        // screen.
        assertEquals(context.getString(StringRes.collage_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationStaysWithItsCellWhenAnotherIsSelectedMeanwhile() throws Exception {
        openWithImageInFirstCell(image("halves.png", 100, 50, Color.RED, Color.BLUE));
        activity.findViewById(ViewIds.collageAddButton).performClick();
        answerPicker(image("green.png", 100, 100, Color.GREEN, Color.GREEN));
        tap(0.25f, 0.5f);
        activity.findViewById(ViewIds.collageRotateButton).performClick();
        // Selecting the right cell at once checks that the rotation still lands on the left cell's
        // image.
        tap(0.75f, 0.5f);
        waitFor(() -> near(Color.RED, draw(), 0.25f, 0.1f) && near(Color.BLUE, draw(), 0.25f, 0.9f));
        assertColor(Color.GREEN, export(), 0.75f, 0.5f);
    }

    @Test
    public void spacingAndBackgroundColourShowInTheExport() throws Exception {
        openWithImageInFirstCell(image("red.png", 100, 100, Color.RED, Color.RED));
        slideSpacing(50);

        activity.findViewById(ViewIds.collageBackgroundButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText hex = dialog.findViewById(ViewIds.hexInput);
        hex.requestFocus();
        // Focus is taken first so the field accepts the typed value, and OK then applies 00FF00 as
        // the background colour.
        hex.setText("00FF00");
        dialog.findViewById(ViewIds.buttonOk).performClick();

        Bitmap out = export();
        // Both points fall in the spacing set to 50 and show the background colour.
        assertColor(Color.GREEN, out, 0.015f, 0.5f); // the margin of the left cell
        assertColor(Color.GREEN, out, 0.52f, 0.5f);  // the margin of the right cell
        assertColor(Color.RED, out, 0.25f, 0.5f);
    }

    @Test
    public void collageIsStoredOnLeavingAndRestoredOnComingBack() throws Exception {
        openWithImageInFirstCell(image("red.png", 100, 100, Color.RED, Color.RED));
        slideSpacing(50);
        tap(0.25f, 0.5f);
        // The image is moved up by a fifth of the view's height before leaving, so the restored
        // position can be checked too.
        drag(0.25f, 0.5f, 0.25f, 0.3f);
        Bitmap before = export();
        // Destroying the screen stores the collage, and the next open reads it back.
        controller.pause().stop().destroy();

        open(new Intent(context, CollageActivity.class));
        draw();
        // The restored layout has id 11, and the spacing of 50 survives.
        assertEquals(11, view.getCollageLayout().getLayoutId());
        assertEquals(50, view.getBorderPercent());
        Bitmap after = export();
        // Four points, in the spacing, the moved image and the other cell, must match the export
        // made before leaving.
        for (float[] p : new float[][]{{0.015f, 0.5f}, {0.25f, 0.2f}, {0.25f, 0.6f}, {0.75f, 0.5f}}) {
            assertColor(before.getPixel(x(before, p[0]), y(before, p[1])), after, p[0], p[1]);
        }
    }

    @Test
    public void storeKeepsToItsOwnFoldersAndExpiresAfterFiveMinutesUnlessKept() throws Exception {
        // An empty file of another feature in the same data folder. It must survive the store
        // expiring.
        File combineList = new File(StoragePaths.getDataDir(context), "savedImageData3.data");
        new FileOutputStream(combineList).close();
        SparseArray cells = new SparseArray();
        CollageCell cell = new CollageCell();
        cell.bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        cells.put(0, cell);
        // Saves layout 11 with colours black and white, spacing 3 and one 10x10 cell.
        CollageStore.save(context, 11, Color.BLACK, Color.WHITE, 3, cells, 0);
        long sixMinutesAgo = System.currentTimeMillis() - 6 * 60 * 1000;
        // The stored time is set six minutes back, which lies past five minutes.
        Preferences.setCollageStoreTime(sixMinutesAgo, context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Preferences.keepCollage, true).commit();
        // With the keep flag on, age does not matter and the collage still loads.
        assertNotNull(CollageStore.load(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Preferences.keepCollage, false).commit();
        // With the flag off, the six-minute-old collage is not loaded.
        assertNull(CollageStore.load(context));
        assertTrue(combineList.exists());
    }

    @Test
    public void sharedImageLandsInTheFirstCell() throws Exception {
        Intent share = new Intent(context, ShareToCollage.class).setAction(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, image("shared.png", 100, 100, Color.RED, Color.RED));
        Activity receiver = Robolectric.buildActivity(ShareToCollage.class, share).setup().get();
        Intent[] next = new Intent[1];
        // The receiver starts the collage screen and finishes; the test polls until that intent
        // has been started.
        waitFor(() -> (next[0] = shadowOf(receiver).getNextStartedActivity()) != null);
        assertTrue(receiver.isFinishing());
        open(next[0]);
        waitFor(() -> view.getImagesCount() == 1);
        Bitmap out = export();
        // The shared image fills the upper cell and leaves the lower one white.
        assertColor(Color.RED, out, 0.5f, 0.25f);
        assertColor(Color.WHITE, out, 0.5f, 0.75f);
    }

    @Test
    public void sharedCollageTakesTheNextPickInTheNextCellAndComesBackWhenRecreated() throws Exception {
        ArrayList<Uri> images = new ArrayList<>();
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
            // The colour's int value serves as the file name, so the three files differ.
            images.add(image(color + ".png", 100, 100, color, color));
        }
        Intent share = new Intent(context, ShareToCollage.class).setAction(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        Activity receiver = Robolectric.buildActivity(ShareToCollage.class, share).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(receiver).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(CollageActivity.class, next[0]).setup();
        activity = controller.get();
        view = activity.findViewById(ViewIds.collageView);
        Thread.sleep(500); // the shared image is not put in before the cells are drawn
        draw();
        // One image is in place after opening.
        waitFor(() -> view.getImagesCount() == 1);

        activity.findViewById(ViewIds.collageAddButton).performClick();
        answerPicker(image("yellow.png", 100, 100, Color.YELLOW, Color.YELLOW));
        assertEquals(2, view.getImagesCount());
        // The picked image goes to the next empty cell, the lower one.
        assertColor(Color.YELLOW, export(), 0.5f, 0.75f);

        // After recreation the screen must still hold both images in their cells.
        recreate();
        assertEquals(2, view.getImagesCount());
        Bitmap out = export();
        assertColor(Color.RED, out, 0.5f, 0.25f);
        assertColor(Color.YELLOW, out, 0.5f, 0.75f);
    }

    @Test
    public void roundedCornersStayWhenTheScreenIsRecreated() throws Exception {
        // A 50x100 image fits a tall cell exactly, so even the corner pixel starts red.
        openWithImageInFirstCell(image("tall.png", 50, 100, Color.RED, Color.RED)); // fills its cell
        assertColor(Color.RED, export(), 0.01f, 0.01f);
        SeekBar corners = activity.findViewById(ViewIds.collageCornersSeek);
        corners.setProgress(10);
        // The listener is called directly after setProgress, as if a user had moved the bar, since
        // the change is only acted on there.
        shadowOf(corners).getOnSeekBarChangeListener().onProgressChanged(corners, 10, true);
        // A corner radius of 10 shows the white export background in the cell's corner.
        assertColor(Color.WHITE, export(), 0.01f, 0.01f);

        recreate();
        assertColor(Color.WHITE, export(), 0.01f, 0.01f);
    }

    @Test
    public void everyLayoutTilesItsCanvas() {
        for (Object o : CollageLayouts.getLayouts()) {
            CollageLayout layout = (CollageLayout) o;
            float area = 0;
            // Each layout is computed on a unit square, so its rects are fractions of it.
            for (Object r : layout.computeRects(1, 1)) {
                RectF rect = (RectF) r;
                assertTrue("layout " + layout.getLayoutId(), rect.left >= 0 && rect.right <= 1 && rect.width() > 0
                        && rect.top >= 0 && rect.bottom <= 1 && rect.height() > 0);
                area += rect.width() * rect.height();
            }
            // The areas of all rects must add up to the whole square, within 0.001.
            assertEquals("layout " + layout.getLayoutId(), 1f, area, 0.001f);
        }
    }

    @Test
    public void recentColoursKeepTheirOrderWhenLoaded() {
        int[] saved = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};
        ColorStore.saveColors(context, "recentColorsBackgrounds.data", saved);
        int[] loaded = new int[4];
        ColorStore.loadColors(context, "recentColorsBackgrounds.data", loaded);
        // The array is loaded back in the same order it was saved.
        assertArrayEquals(saved, loaded);
    }

    // --- helpers ---

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(CollageActivity.class, intent).setup();
        activity = controller.get();
        view = activity.findViewById(ViewIds.collageView);
        // A first draw gives the view its size before any touch or layout choice.
        draw();
    }

    /** Rotation: the screen is built again from its saved state. */
    private void recreate() {
        // Recreating the screen discards the old activity, so the fields are taken again from the
        // new one.
        controller.recreate();
        activity = controller.get();
        view = activity.findViewById(ViewIds.collageView);
        draw();
    }

    private void openWithImageInFirstCell(Uri image) throws Exception {
        open(new Intent(context, CollageActivity.class));
        // Two tall cells side by side, so the first image fills the left half.
        chooseLayout(1); // two tall cells side by side
        activity.findViewById(ViewIds.collageAddButton).performClick();
        answerPicker(image);
    }

    private Bitmap draw() {
        return draw(1920);
    }

    /** Lays the window out at 1080 by height and draws the collage once, as the screen would. */
    private Bitmap draw(int height) {
        // Runs posted work first, so the drawing shows the latest state.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // EXACTLY makes the window 1080 wide and height high, whatever the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, height);
        // Only the collage view is drawn, into a bitmap of its own size.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private void chooseLayout(int position) {
        RecyclerView strip = activity.findViewById(ViewIds.collageLayoutList);
        // Scrolling and a draw create the holder. findViewHolderForAdapterPosition returns null
        // for a position that is not laid out.
        strip.scrollToPosition(position);
        draw();
        ((CollageThumbnailHolder) strip.findViewHolderForAdapterPosition(position)).thumbnail.performClick();
        // A second draw lets the view take the new layout's aspect and cells.
        draw();
    }

    private void answerPicker(Uri image) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be a GET_CONTENT request, and it is answered with an image file as if
        // the user had picked it.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        int count = view.getImagesCount();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // The image loads asynchronously; the wait ends once the count has risen.
        waitFor(() -> view.getImagesCount() > count);
        draw();
    }

    /** Save: the export goes to the save screen; returns the picture it was handed. */
    private Bitmap export() throws Exception {
        draw();
        activity.findViewById(ViewIds.collageSaveButton).performClick();
        Intent[] next = new Intent[1];
        // Polls until the started intent has a component, passing over intents that have none.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        assertEquals(ShareSaveActivity.class.getName(), next[0].getComponent().getClassName());
        Uri uri = next[0].getParcelableExtra("EXTRA_URI");
        // The save screen gets a file Uri, and the JPEG is decoded from its bytes.
        byte[] jpeg = Files.readAllBytes(new File(uri.getPath()).toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** A new gesture, a little after the last one; returns its down time. */
    private static long gesture() throws InterruptedException {
        // Each gesture waits 250 ms of real time first, so gestures are spaced apart; the time
        // after the wait is used as the down time.
        Thread.sleep(250);
        return System.currentTimeMillis();
    }

    private void tap(float fx, float fy) throws InterruptedException {
        long t = gesture();
        touch(MotionEvent.ACTION_DOWN, t, fx, fy);
        touch(MotionEvent.ACTION_UP, t, fx, fy);
    }

    private void drag(float fx, float fy, float toX, float toY) throws InterruptedException {
        long t = gesture();
        touch(MotionEvent.ACTION_DOWN, t, fx, fy);
        // The drag repeats the start point as its first move before going to the end point.
        touch(MotionEvent.ACTION_MOVE, t, fx, fy);
        touch(MotionEvent.ACTION_MOVE, t, toX, toY);
        touch(MotionEvent.ACTION_UP, t, toX, toY);
    }

    private void slideSpacing(int progress) {
        SeekBar spacing = activity.findViewById(ViewIds.collageSpacingSeek);
        // Only the listener is called, with fromUser true; the bar's own progress is left
        // unchanged.
        shadowOf(spacing).getOnSeekBarChangeListener().onProgressChanged(spacing, progress, true);
    }

    /** A touch event at fractions of the view; two pairs make a two-finger event. */
    private void touch(int action, long downTime, float... f) {
        // Two floats make one pointer, so four floats make a two-finger event with pointer ids 0
        // and 1.
        int n = f.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = f[2 * i] * view.getWidth();
            coords[i].y = f[2 * i + 1] * view.getHeight();
        }
        // Meta state and buttons are 0, precision is 1, and device, edge flags, source and flags
        // are 0. The event goes straight to the view without normal dispatch and is recycled
        // afterwards.
        MotionEvent event = MotionEvent.obtain(downTime, System.currentTimeMillis(), action, n, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    private Uri image(String name, int width, int height, int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled with the left colour, and then only the right half, from
        // width / 2, is painted with the right one.
        bitmap.eraseColor(left);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(right);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colours read back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static int x(Bitmap b, float f) {
        // Scales by width - 1, so 1.0 maps to the last pixel; 0.25 on 1080 gives round(269.75) =
        // 270.
        return Math.round(f * (b.getWidth() - 1));
    }

    private static int y(Bitmap b, float f) {
        return Math.round(f * (b.getHeight() - 1));
    }

    private static boolean near(int expected, Bitmap b, float fx, float fy) {
        int actual = b.getPixel(x(b, fx), y(b, fy));
        // Each colour channel may differ by less than 40, and alpha is not compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    private static void assertColor(int expected, Bitmap b, float fx, float fy) {
        // On failure, the message gives the expected colour, the point and the actual colour, both
        // colours in hex.
        assertTrue(String.format("#%08X at %.3f,%.3f: #%08X", expected, fx, fy, b.getPixel(x(b, fx), y(b, fy))),
                near(expected, b, fx, fy));
    }
}
