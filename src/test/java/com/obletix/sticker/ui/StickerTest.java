/*
 * Walks the sticker flow as a user would, under Robolectric with native graphics, so bitmaps hold
 * real pixels that can be read back. Test images are written as PNGs through TestUi. Each one
 * reaches StickerEraserActivity04 in one of three ways: through MainActivity's source sheet and
 * the cropper, through the share receiver, or straight by path. The tests then drive the
 * ImageEraserPanel3 with synthetic touches and button clicks. Most checks read pixels of the
 * panel's export bitmap and first wait on its action count, because erase, restore, wand and
 * auto-remove results only show up after that wait. openEraser sets the eraser and panel fields
 * that the later helpers use.
 */
package com.obletix.sticker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.obletix.TestUi;
import com.obletix.backremove.ui.ShadowActivity;
import com.obletix.imagecombinersource.MainActivity;
import com.obletix.ui.ShareSavePngActivity;
import com.obletix.view.ImageEraserPanel3;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;

import app.media.DisplayUtils;
import app.media.Preferences;
import app.media.SliderMapper;
import res.DrawableRes;
import res.StringRes;
import res.ViewIds;

/**
 * Making a sticker as a user does: choosing and cropping the image, erasing, restoring, the magic
 * wand, auto remove, undo and redo, reset, saving, and the shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private StickerEraserActivity04 eraser;
    private ImageEraserPanel3 panel;

    private MainActivity openMain() {
        // setup runs the full lifecycle up to resumed; started activities are cleared afterwards,
        // so the next getNextStartedActivityForResult returns the one this test triggers.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Taps the choose-image button, then the given option of the source sheet. */
    private IntentForResult chooseSource(MainActivity main, int option) {
        main.findViewById(ViewIds.chooseImageButton).performClick();
        // The source sheet appears as a dialog, and its option views are found by id inside it.
        TestUi.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Opens the crop screen the caller started, crops (the left half off, if asked) and returns the next screen. */
    private Intent crop(Intent request, boolean leftHalfOff) {
        // Runs the crop screen on the intent the caller started, then lays it out so its views
        // have real sizes for the drag.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        TestUi.layout(cropper);
        // The helper assumes the cropper's content root holds the crop window as child 0 and a
        // button bar as child 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        if (leftHalfOff) {                                          // the 200 px wide image is shown at scale 1
            View window = root.getChildAt(0);
            float x = window.getWidth() / 2f;
            float y = window.getHeight() / 2f;
            // Drags from 100 px left of the centre to the centre. On the 200x100 image shown at
            // scale 1, that is its left edge moved 100 px right, leaving a 100x100 crop of the
            // right half.
            TestUi.drag(window, x - 100, y, x - 50, y, x, y, x, y);
        }
        ViewGroup bar = (ViewGroup) root.getChildAt(1);
        shadowOf(cropper).clearNextStartedActivities();
        // The last child of the bar is taken as the confirm button.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        return shadowOf(cropper).getNextStartedActivity();
    }

    private Intent eraserIntent(Uri image) {
        // The extras name the image file by its path, a plain rectangle (IS_CIRCLE false) and the
        // flag that the test later checks the cropper passes on.
        return new Intent(context, StickerEraserActivity04.class).putExtra("IMAGE_PATH", image.getPath())
                .putExtra("IS_CIRCLE", false).putExtra("IS_SHARE_SAVE", true);
    }

    private void openEraser(Intent intent) {
        eraser = Robolectric.buildActivity(StickerEraserActivity04.class, intent).setup().get();
        panel = eraser.findViewById(ViewIds.eraser_panel);
        // Waits until the panel has an export bitmap, then lays the activity out so the panel
        // sizes used by the touch helpers are not zero.
        TestUi.waitFor(() -> panel.getBitmapForExport() != null);
        TestUi.layout(eraser);
        shadowOf(eraser).clearNextStartedActivities();
    }

    /** Left half red, right half blue, 400x400. */
    private void openTwoColourEraser() {
        openEraser(eraserIntent(TestUi.png("sticker.png", TestUi.stripes(400, 400, Color.RED, Color.BLUE))));
    }

    /** A drag across the middle; the erase point sits the offset above the finger. */
    private void strokeAcrossTheMiddle() {
        float x = panel.getWidth() / 2f;
        // The finger is placed dpToPx(offset) below the centre. With the offset above the finger,
        // the erase point lands on the centre row that pixel(200, 200) reads.
        float y = panel.getHeight() / 2f + DisplayUtils.dpToPx(eraser, panel.getDeleteOffsetYDp());
        // Six points spanning 120 px around the centre, crossing the red and blue halves; the last
        // point repeats so the stroke ends at rest.
        TestUi.drag(panel, x - 60, y, x - 30, y, x, y, x + 30, y, x + 60, y, x + 60, y);
    }

    /**
     * Coordinates are in the export bitmap, which for these tests is the 400x400 source image.
     */
    private int pixel(int x, int y) {
        return panel.getBitmapForExport().getPixel(x, y);
    }

    private void click(int id) {
        eraser.findViewById(id).performClick();
        // Layout after the click so visibility or text changes made by the click are measured
        // before they are read.
        TestUi.layout(eraser);
    }

    private Intent savedTo() {
        eraser.onOptionsItemSelected(new RoboMenuItem(ViewIds.action_save));
        // Saving finishes later than the menu call, so the helper waits for the next screen to be
        // started before taking it.
        TestUi.waitFor(() -> shadowOf(eraser).peekNextStartedActivity() != null);
        return shadowOf(eraser).getNextStartedActivity();
    }

    @Test
    public void galleryImageIsCroppedAndOpensTheEraser() {
        MainActivity main = openMain();
        IntentForResult pick = chooseSource(main, ViewIds.firstOption);
        // 714 is the request code the gallery pick is expected to use.
        assertEquals(714, pick.requestCode);
        Uri photo = TestUi.png("photo.png", TestUi.stripes(200, 100, Color.RED, Color.GREEN));
        // Feeds the picked photo back as the gallery's result, which should make MainActivity
        // start the cropper.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        IntentForResult cropRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(203, cropRequest.requestCode);

        Intent next = crop(cropRequest.intent, true);
        assertEquals(StickerEraserActivity04.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IS_SHARE_SAVE", false));
        Bitmap cropped = BitmapFactory.decodeFile(next.getStringExtra("IMAGE_PATH"));
        // The 200x100 image minus its left half is 100x100, and pixel (5, 50) near its new left
        // edge is from the green half.
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        assertEquals(Color.GREEN, cropped.getPixel(5, 50));

        openEraser(next);
        // The eraser shows the cropped file unchanged, so the same pixel is still green.
        assertEquals(Color.GREEN, pixel(5, 50));
    }

    @Test
    public void cameraPhotoReachesTheCropper() throws Exception {
        MainActivity main = openMain();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the capture intent resolves in
        // this test environment.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        IntentForResult capture = chooseSource(main, ViewIds.secondOption);
        // 2 is the request code the camera capture is expected to use.
        assertEquals(2, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            // Writes a 60x40 picture to the EXTRA_OUTPUT Uri the app passed, as the camera would.
            TestUi.stripes(60, 40, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data intent, so the app has to read the picture from its own
        // output Uri.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        TestUi.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult cropRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(203, cropRequest.requestCode);
        // The crop is confirmed without dragging, so the full 60 px width reaches the eraser.
        assertEquals(60, BitmapFactory.decodeFile(crop(cropRequest.intent, false).getStringExtra("IMAGE_PATH")).getWidth());
    }

    @Test
    public void grantedStoragePermissionOpensTheGallery() {
        MainActivity main = openMain();
        // Delivers a granted storage result for request 1 directly, which should open the gallery
        // with request 714.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(714, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void sharedImageGoesThroughTheCropperToTheEraser() {
        Intent share = new Intent(context, ShareToEraser.class).setAction(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, TestUi.png("shared.png", TestUi.stripes(200, 100, Color.RED)));
        ShareToEraser receiver = Robolectric.buildActivity(ShareToEraser.class, share).setup().get();
        TestUi.waitFor(() -> shadowOf(receiver).peekNextStartedActivityForResult() != null);
        IntentForResult cropRequest = shadowOf(receiver).getNextStartedActivityForResult();
        assertEquals(203, cropRequest.requestCode);

        Intent next = crop(cropRequest.intent, false);
        assertEquals(StickerEraserActivity04.class.getName(), next.getComponent().getClassName());
        // No drag, so the shared 200 px image reaches the eraser at full width.
        assertEquals(200, BitmapFactory.decodeFile(next.getStringExtra("IMAGE_PATH")).getWidth());
        // The share receiver finishes once it has handed the image on.
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void storagePromptOnAnOlderDeviceLetsTheSharedImageLoad() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is forced to R here and restored in finally; otherwise
        // the change would leak into every later test in the same run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            // Denied first, so the screen has to ask for storage before it loads the shared image.
            shadowOf((Application) context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent share = new Intent(context, ShareToEraser.class).setAction(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, TestUi.png("shared.png", TestUi.stripes(200, 100, Color.RED)));
            ActivityController<ShareToEraser> controller = Robolectric.buildActivity(ShareToEraser.class, share).setup();
            controller.pause();                                     // the system prompt
            shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Grants, then delivers the matching result for request 1, in the order the system
            // would.
            controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            controller.resume();
            // The screen must stay open after the prompt and go on to start the cropper.
            assertFalse(controller.get().isFinishing());
            TestUi.waitFor(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void eraseStrokeClearsPixelsAndUndoRedoTurnItBack() {
        openTwoColourEraser();
        strokeAcrossTheMiddle();
        // The centre is erased to full transparency while the untouched corner keeps its red.
        assertEquals(0, Color.alpha(pixel(200, 200)));
        assertEquals(Color.RED, pixel(20, 20));

        click(ViewIds.button_undo);
        assertEquals(Color.BLUE, pixel(200, 200));
        // Each label shows its stack depth in parentheses: after one undo there are 0 undo steps
        // and 1 redo step.
        assertEquals(eraser.getString(StringRes.undo) + " (0)", ((TextView) eraser.findViewById(ViewIds.text_undo)).getText());
        assertEquals(eraser.getString(StringRes.redo) + " (1)", ((TextView) eraser.findViewById(ViewIds.text_redo)).getText());
        click(ViewIds.button_redo);
        assertEquals(0, Color.alpha(pixel(200, 200)));
    }

    @Test
    public void restoreBringsErasedPixelsBack() {
        openTwoColourEraser();
        strokeAcrossTheMiddle();
        // Tab 6 is the restore mode, as the bottom-row test below confirms.
        click(ViewIds.stickerTab6);
        strokeAcrossTheMiddle();
        // Two stored actions, the erase and then the restore, before the pixel is read.
        TestUi.waitFor(() -> panel.getActionCount() == 2);
        assertEquals(Color.BLUE, pixel(200, 200));
    }

    /** A second restore stroke begun before the first one's image is stored is kept whole. */
    @Test
    public void restoreStrokeStartedWhileThePreviousIsStoredIsKept() {
        openTwoColourEraser();
        strokeAcrossTheMiddle();
        click(ViewIds.stickerTab6);
        float x = panel.getWidth() / 2f;
        float y = panel.getHeight() / 2f + DisplayUtils.dpToPx(eraser, panel.getDeleteOffsetYDp());
        // The first restore stroke runs 300 px above the erased row, so it changes nothing the
        // final check reads.
        touch(MotionEvent.ACTION_DOWN, x - 60, y - 300);
        touch(MotionEvent.ACTION_MOVE, x, y - 300);
        touch(MotionEvent.ACTION_UP, x + 60, y - 300);
        touch(MotionEvent.ACTION_DOWN, x - 60, y);
        touch(MotionEvent.ACTION_MOVE, x - 30, y);
        TestUi.waitFor(() -> panel.getActionCount() == 2);        // the first stroke is stored
        touch(MotionEvent.ACTION_MOVE, x + 30, y);
        touch(MotionEvent.ACTION_MOVE, x + 60, y);
        touch(MotionEvent.ACTION_UP, x + 60, y);
        TestUi.waitFor(() -> panel.getActionCount() == 3);
        // pixel(230, 200), right of the centre, lies on the part of the second stroke drawn after
        // the wait, so it shows that the later moves were kept.
        assertEquals(Color.BLUE, pixel(230, 200));
    }

    private void touch(int action, float x, float y) {
        // downTime and eventTime are both 0 and metaState is 0; recycle hands the event back to
        // the pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        panel.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void restoreButtonOfTheBottomRowSelectsTheRestoreTab() {
        openTwoColourEraser();
        strokeAcrossTheMiddle();
        click(ViewIds.button_undelete);
        // The restore button hides itself once restore mode is on.
        assertEquals(View.INVISIBLE, eraser.findViewById(ViewIds.button_undelete).getVisibility());
        ImageView restoreTab = eraser.findViewById(ViewIds.stickerTab6Icon);
        // The restore tab's icon switches to its selected drawable, which is checked through the
        // resource id it was created from.
        assertEquals(DrawableRes.stickerTab6Selected, shadowOf(restoreTab.getDrawable()).getCreatedFromResId());
        strokeAcrossTheMiddle();
        TestUi.waitFor(() -> panel.getActionCount() == 2);
        assertEquals(Color.BLUE, pixel(200, 200));
    }

    @Test
    public void magicWandClearsOneColourRegion() {
        openTwoColourEraser();
        click(ViewIds.stickerTab2);
        // The tap lands 50 px left of the centre, inside the red half.
        TestUi.tap(panel, panel.getWidth() / 2f - 50, panel.getHeight() / 2f);
        TestUi.waitFor(() -> panel.getActionCount() == 1);
        assertEquals(0, Color.alpha(pixel(100, 200)));
        // The wand clears only the tapped colour's region: red at x 100 goes transparent and blue
        // at x 300 stays.
        assertEquals(Color.BLUE, pixel(300, 200));
    }

    @Test
    public void autoRemoveClearsTheBackground() {
        Bitmap image = TestUi.stripes(400, 400, Color.WHITE);
        // A red 200x200 square on a white 400x400 background; auto remove should clear the white
        // and keep the square.
        new Canvas(image).drawRect(100, 100, 300, 300, paint(Color.RED));
        openEraser(eraserIntent(TestUi.png("portrait.png", image)));
        click(ViewIds.stickerTab5);
        click(ViewIds.button_auto_remove);
        TestUi.waitFor(() -> panel.getActionCount() == 1);
        assertEquals(0, Color.alpha(pixel(20, 20)));
        assertEquals(Color.RED, pixel(200, 200));
    }

    @Test
    public void autoRemoveWithoutAnImageHidesTheProgress() {
        eraser = Robolectric.buildActivity(StickerEraserActivity04.class,
                eraserIntent(Uri.fromFile(new File(context.getCacheDir(), "missing.png")))).setup().get();
        TestUi.layout(eraser);
        click(ViewIds.stickerTab5);
        click(ViewIds.button_auto_remove);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Even without an image, the progress dialog that auto remove shows must close again.
        TestUi.waitFor(() -> !progress.isShowing());
    }

    @Test
    public void resetPutsTheDefaultsBackAndKeepsThem() {
        openTwoColourEraser();
        SeekBar size = eraser.findViewById(ViewIds.seek_reveal_size);
        // A tap at the left padding edge sets the slider to its lowest value, read back as reveal
        // size 1.
        TestUi.tap(size, size.getPaddingLeft(), size.getHeight() / 2f);
        assertEquals(1, panel.getmRevealSizeSet());

        click(ViewIds.button_reset);
        // The expected progress comes from the same mapper with 1, 100 and 30, so the check
        // follows the mapper instead of a fixed number.
        int progress = SliderMapper.toProgress(1, 100, 30);
        assertEquals(30, panel.getmRevealSizeSet());
        assertEquals(progress, size.getProgress());
        // Reset also writes the default into preferences, which is what keeps it.
        assertEquals(progress, Preferences.getRevealSize(eraser));
    }

    @Test
    public void saveWritesTheTrimmedPngAndOpensTheShadowScreen() {
        Bitmap image = TestUi.stripes(400, 400, Color.TRANSPARENT);
        // The only opaque content spans x 100..220 and y 150..230, so the trimmed PNG should be
        // 120x80.
        new Canvas(image).drawRect(100, 150, 220, 230, paint(Color.RED));
        openEraser(eraserIntent(TestUi.png("block.png", image)));
        Intent next = savedTo();
        assertEquals(ShadowActivity.class.getName(), next.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(((Uri) next.getParcelableExtra("EXTRA_URI")).getPath());
        assertEquals(120, saved.getWidth());
        assertEquals(80, saved.getHeight());
    }

    @Test
    public void savingAnEmptyStickerShowsTheMessage() {
        openEraser(eraserIntent(TestUi.png("empty.png", TestUi.stripes(100, 100, Color.TRANSPARENT))));
        eraser.onOptionsItemSelected(new RoboMenuItem(ViewIds.action_save));
        String message = eraser.getString(StringRes.message_empty_sticker);
        TestUi.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // No next screen is started when the sticker is empty.
        assertEquals(null, shadowOf(eraser).peekNextStartedActivity());
    }

    @Test
    public void shadowIsDrawnOffsetBehindTheSticker() {
        Intent intent = new Intent(context, ShadowActivity.class)
                .putExtra("EXTRA_URI", TestUi.png("cut.png", TestUi.stripes(400, 400, Color.RED)));
        ShadowActivity screen = Robolectric.buildActivity(ShadowActivity.class, intent).setup().get();
        TestUi.waitFor(() -> ((ImageView) screen.findViewById(ViewIds.shadowPreview)).getDrawable() != null);
        TestUi.layout(screen);
        SeekBar offset = screen.findViewById(ViewIds.shadowOffsetSeek);
        // A tap on the last pixel of the slider moves the shadow offset to its largest setting.
        TestUi.tap(offset, offset.getWidth() - 1, offset.getHeight() / 2f);
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(ViewIds.shadowSaveButton).performClick();
        TestUi.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareSavePngActivity.class.getName(), next.getComponent().getClassName());

        // The sticker is drawn at 90% (x 20..380); the shadow 10 px right and 5 px down.
        Bitmap saved = BitmapFactory.decodeFile(((Uri) next.getParcelableExtra("EXTRA_URI")).getPath());
        assertEquals(Color.RED, saved.getPixel(200, 200));
        int right = saved.getPixel(385, 200);
        // x 385 is just right of the sticker edge at 380 and inside the 10 px shift, so it is
        // shadow: mostly opaque and with little red.
        assertTrue(Color.alpha(right) > 100 && Color.red(right) < 60);
        // x 14 is left of the sticker edge at 20, where the right-shifted shadow does not reach,
        // so it stays nearly clear.
        assertTrue(Color.alpha(saved.getPixel(14, 200)) < 40);
    }

    private static Paint paint(int color) {
        // Default Paint fill style, so drawRect fills the whole rectangle.
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }
}
