/*
 * Covers the two save screens, ShareSaveActivity and ShareSavePngActivity, and the file-name
 * settings of SettingsFilenameActivity. Each screen is opened under Robolectric with an image that
 * the test writes to the cache folder and passes as EXTRA_URI. The save helper taps a screen's
 * save cell, keeps or replaces the offered name in the latest AlertDialog and presses its positive
 * button. It then returns the one new file in the save directory, found by comparing the folder
 * listing before and after. Results are read through shadows: started intents and their flags,
 * toasts, dialog messages, media-scanner paths and the bytes on disk. reset runs before and after
 * every test to clear the cache-ready flag and call TestUi.forgetFileProviderFolders.
 */
package com.obletix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.obletix.TestUi;
import com.obletix.imagecombinersource.FileSharer;
import com.obletix.imagecombinersource.MainActivity;
import com.obletix.imagecombinersource.SettingsFilenameActivity;
import com.obletix.imagecombinersource.SplashActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.media.Preferences;
import res.ViewIds;
import storage.CacheManager;
import storage.StoragePaths;

/**
 * Save, share, crop and exit on the two save screens, and the file-name settings that the next
 * save follows, driven as a user does on an image the test writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareSaveTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Resolved once per test instance, since JUnit creates a new instance for each test method.
     */
    private final File saveDir = new File(StoragePaths.getSaveDirectory(context));

    @Before
    @After
    public void reset() {
        CacheManager.setCacheReady(false);
        TestUi.forgetFileProviderFolders();
    }

    @Test
    public void saveWritesTheImageUnderTheConventionName() throws Exception {
        File source = writeImage(Bitmap.CompressFormat.PNG);
        ShareSaveActivity activity = open(ShareSaveActivity.class, source, ViewIds.imagePreview);
        File saved = save(activity, ViewIds.saveOption, ViewIds.fileNameInput, null);

        // The default name is "IMG_" plus 14 digits, with the source's .png extension.
        assertTrue(saved.getName(), saved.getName().matches("IMG_\\d{14}\\.png"));
        // The saved bytes equal the source's, so the file is copied and not encoded again.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertEquals("Saved to " + saveDir.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareHandsAProviderUriOfTheShareCopyToAChooser() throws Exception {
        File source = writeImage(Bitmap.CompressFormat.PNG);
        File old = new File(StoragePaths.getShareDirectory(context), "old.png");
        Files.write(old.toPath(), new byte[]{1});
        // Makes a file in the share folder two days old; after sharing it is expected to be gone.
        old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        // The same share flow runs on both screens, each with its own preview and share-cell ids.
        for (Class<? extends Activity> screen : Arrays.asList(ShareSaveActivity.class, ShareSavePngActivity.class)) {
            Activity activity = open(screen, source, screen == ShareSaveActivity.class ? ViewIds.imagePreview : ViewIds.imageView);
            activity.findViewById(screen == ShareSaveActivity.class ? ViewIds.shareOption : ViewIds.cell_share).performClick();
            Intent chooser = awaitStarted(activity);

            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.obletix.imagecombinerpaid.fileprovider", stream.getAuthority());
            // The provider path is the share folder plus a conventional name, and the copy behind
            // it holds the source's bytes.
            assertTrue(stream.getPath(), stream.getPath().matches("/share/IMG_\\d{14}\\.png"));
            File copy = new File(StoragePaths.getShareDirectory(context), stream.getLastPathSegment());
            assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        }
        assertFalse(old.exists());
    }

    @Test
    public void aShareCopyThatFailsHandsNothingOn() throws Exception {
        ShareSaveActivity activity = open(ShareSaveActivity.class, writeImage(Bitmap.CompressFormat.PNG), ViewIds.imagePreview);
        String missing = new File(context.getCacheDir(), "gone.png").getPath();
        // With a file that is not there, the provider Uri is null and neither sharing nor
        // returning an attachment starts anything or finishes the screen.
        assertNull(FileSharer.getFileProviderUri(activity, missing, null, false));
        FileSharer.sharePictureViaProvider(activity, missing, null, false);
        FileSharer.returnAttachement(activity, missing, null, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cropReplacesThePreviewAndTheSavedImage() throws Exception {
        ShareSaveActivity activity = open(ShareSaveActivity.class, writeImage(Bitmap.CompressFormat.PNG), ViewIds.imagePreview);
        shadowOf(activity).clickMenuItem(ViewIds.actionCrop);
        TestUi.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, started.requestCode);
        Intent cropIntent = started.intent;

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        TestUi.layout(cropper);
        // The same layout the sticker test relies on: the content root's second child is the
        // button bar, and its last child confirms.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        bar.getChildAt(bar.getChildCount() - 1).performClick();             // OK
        Intent result = shadowOf(cropper).getResultIntent();
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, result);
        // 48x32 differs from the 60x40 source, so reaching it shows that the preview was replaced
        // by the cropped result.
        TestUi.waitFor(() -> preview(activity, ViewIds.imagePreview).getWidth() == 48);
        assertEquals(32, preview(activity, ViewIds.imagePreview).getHeight());

        File saved = save(activity, ViewIds.saveOption, ViewIds.fileNameInput, null);
        // The next save copies the cropped file, so it takes that file's .jpg extension and bytes.
        assertTrue(saved.getName().endsWith(".jpg"));
        Uri cropped = CropImage.getActivityResult(result).getUri();
        assertArrayEquals(Files.readAllBytes(new File(cropped.getPath()).toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void exitRestartsTheAppWithItsTaskCleared() throws Exception {
        File source = writeImage(Bitmap.CompressFormat.PNG);
        ShareSaveActivity activity = open(ShareSaveActivity.class, source, ViewIds.imagePreview);
        shadowOf(activity).clickMenuItem(ViewIds.actionExit);
        confirm("Finish and go back to the start screen?");
        assertRestart(activity, SplashActivity.class);

        // With the cache flag set, the PNG screen's exit is expected to restart MainActivity
        // instead of SplashActivity.
        CacheManager.setCacheReady(true);
        ShareSavePngActivity png = open(ShareSavePngActivity.class, source, ViewIds.imageView);
        shadowOf(png).clickMenuItem(ViewIds.action_accept);
        confirm("Finish and go back to the start screen?");
        assertRestart(png, MainActivity.class);
    }

    @Test
    public void pngScreenTogglesTheCheckerboardAndAlwaysSavesPng() throws Exception {
        // A JPEG source shows that the PNG screen names the file .png while still copying the
        // bytes unchanged.
        File source = writeImage(Bitmap.CompressFormat.JPEG);
        ShareSavePngActivity activity = open(ShareSavePngActivity.class, source, ViewIds.imageView);
        View board = activity.findViewById(ViewIds.ChessBoard);
        // The board's top-left pixel is white, then the dark colour after one toggle, then white
        // again after a second.
        assertEquals(Color.WHITE, corner(board));
        shadowOf(activity).clickMenuItem(ViewIds.action_colorchange);
        assertEquals(context.getColor(res.ColorRes.chessBoardPair1Dark), corner(board));
        shadowOf(activity).clickMenuItem(ViewIds.action_colorchange);
        assertEquals(Color.WHITE, corner(board));

        File saved = save(activity, ViewIds.cell_save, ViewIds.newlayer_edittext, "jpeg source");
        assertEquals("jpeg source.png", saved.getName());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));

        // A screen kept for more than an hour restarts the app when it comes back.
        Bundle state = new Bundle();
        // A start time two hours ago, restored through create(state), is older than the one-hour
        // limit.
        state.putLong("STATE_START_TIME", System.currentTimeMillis() - 2 * 3600 * 1000L);
        Intent intent = new Intent(context, ShareSavePngActivity.class).putExtra("EXTRA_URI", Uri.fromFile(source));
        ShareSavePngActivity stale = Robolectric.buildActivity(ShareSavePngActivity.class, intent).create(state).start().resume().get();
        assertRestart(stale, SplashActivity.class);
    }

    @Test
    public void filenameSettingsChangeTheNextName() throws Exception {
        PreferenceFragment fragment = openFilenameSettings();
        clickPreference(fragment, "perfCustomPrefix");
        type(ViewIds.file_prefix_edit, "Trip");
        assertEquals("Trip", fragment.findPreference("perfCustomPrefix").getSummary());
        clickPreference(fragment, "nameConvention");
        // Item 1 of the convention list chooses prefix plus counter naming, as the names checked
        // below show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The counter is set to 7 before the reset, so the next two saves numbered 0001 and 0002
        // prove that it was reset.
        Preferences.setSaveCounter(context, 7);
        clickPreference(fragment, "resetSeqKey");
        TestUi.waitFor(() -> "Numbering restarted".equals(ShadowToast.getTextOfLatestToast()));

        ShareSaveActivity activity = open(ShareSaveActivity.class, writeImage(Bitmap.CompressFormat.PNG), ViewIds.imagePreview);
        assertEquals("Trip_0001.png", save(activity, ViewIds.saveOption, ViewIds.fileNameInput, null).getName());
        assertEquals("Trip_0002.png", save(activity, ViewIds.saveOption, ViewIds.fileNameInput, null).getName());
    }

    @Test
    public void takenNameGetsTheNextNumber() throws Exception {
        File source = writeImage(Bitmap.CompressFormat.PNG);
        File taken = new File(saveDir, "pic(3).png");
        Files.write(taken.toPath(), new byte[]{1});
        ShareSaveActivity activity = open(ShareSaveActivity.class, source, ViewIds.imagePreview);

        // "pic(3)" is already taken, so the name moves on to the next number; the existing file
        // keeps its single byte.
        assertEquals("pic(4).png", save(activity, ViewIds.saveOption, ViewIds.fileNameInput, "pic(3)").getName());
        assertEquals(1, taken.length());
    }

    @Test
    public void namesWithRejectedCharactersOrTooLongAreRefused() throws Exception {
        ShareSaveActivity activity = open(ShareSaveActivity.class, writeImage(Bitmap.CompressFormat.PNG), ViewIds.imagePreview);
        activity.findViewById(ViewIds.saveOption).performClick();
        ShadowLooper.idleMainLooper();
        type(ViewIds.fileNameInput, "a*b");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("*"));
        // The rejected name writes nothing to the save folder.
        assertEquals(0, saveDir.list().length);

        PreferenceFragment fragment = openFilenameSettings();
        clickPreference(fragment, "perfCustomPrefix");
        type(ViewIds.file_prefix_edit, "a/b");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("A file name cannot contain these characters: |"));
        // Pressing the warning reopens the prefix dialog with the rejected text still in it.
        press(warning);
        EditText again = ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.file_prefix_edit);
        assertEquals("a/b", again.getText().toString());

        // 26 letters plus 5 digits make 31 characters, one over the limit of 30.
        type(ViewIds.file_prefix_edit, "abcdefghijklmnopqrstuvwxyz01234");
        assertEquals("The name is too long. Use at most 30 characters.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The prefix stays empty after both refusals.
        assertEquals("", Preferences.getFilePrefix(context));
    }

    @Test
    public void unknownNameConventionRefusesToShareAndOffersNoName() throws Exception {
        // "5" matches no convention in the list, so no name can be built from it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Preferences.nameConvention, "5").commit();
        ShareSaveActivity activity = open(ShareSaveActivity.class, writeImage(Bitmap.CompressFormat.PNG), ViewIds.imagePreview);
        activity.findViewById(ViewIds.shareOption).performClick();
        TestUi.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(ViewIds.saveOption).performClick();
        ShadowLooper.idleMainLooper();
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.fileNameInput);
        // The save dialog then offers an empty name instead of failing.
        assertEquals("", name.getText().toString());
    }

    // -------------------------------------------------------------------------------------------

    private File writeImage(Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = TestUi.stripes(60, 40, Color.RED, 0x800000FF);
        // The extension comes from the format name, so the files are source.png and source.jpeg.
        File file = new File(context.getCacheDir(), "source." + format.name().toLowerCase());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    private <T extends Activity> T open(Class<T> screen, File image, int previewId) throws Exception {
        Intent intent = new Intent(context, screen).putExtra("EXTRA_URI", Uri.fromFile(image));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Returns only once the preview holds a bitmap, which shows the image has been loaded.
        TestUi.waitFor(() -> preview(activity, previewId) != null);
        return activity;
    }

    /** Taps the save cell, replaces the offered name when one is given, taps OK and returns the new file. */
    private File save(Activity activity, int saveCell, int inputId, String name) throws Exception {
        List<String> before = Arrays.asList(saveDir.list());
        // Clears earlier toasts so the wait below sees only the toast from this save.
        ShadowToast.reset();
        activity.findViewById(saveCell).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(inputId)).setText(name);
        }
        press(dialog);
        // The toast marks the end of the save; then exactly one file must be new in the folder.
        TestUi.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        File[] added = saveDir.listFiles((dir, n) -> !before.contains(n));
        assertEquals(1, added.length);
        return added[0];
    }

    private static void type(int inputId, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(inputId)).setText(text);
        press(dialog);
    }

    /** Taps the dialog's positive button; its listener runs through the main looper. */
    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void confirm(String message) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // The confirm dialog must offer Yes and No before Yes is pressed.
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(dialog);
    }

    private static void assertRestart(Activity activity, Class<?> target) {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only the NEW_TASK and CLEAR_TASK bits are compared, so other flags on the restart intent
        // do not matter.
        assertEquals(flags, restart.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }

    private static PreferenceFragment openFilenameSettings() {
        SettingsFilenameActivity settings = Robolectric.buildActivity(SettingsFilenameActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The settings fragment is looked up at android.R.id.content after the looper has run its
        // pending transaction.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Preferences are matched by identity to find the list position, and that row is then
            // clicked.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static Bitmap preview(Activity activity, int previewId) {
        ImageView view = activity.findViewById(previewId);
        // Null while no drawable is set; otherwise it is cast to BitmapDrawable to get its bitmap.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int corner(View board) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Draws the board into an 8x8 bitmap just to read the colour of its top-left pixel.
        board.draw(new Canvas(bitmap));
        return bitmap.getPixel(0, 0);
    }

    private static Intent awaitStarted(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // A one-slot array lets the lambda keep the intent it took, since getNextStartedActivity
        // removes it from the queue.
        TestUi.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
