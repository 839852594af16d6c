/*
 * Robolectric tests that drive the combine editor through the screens a user touches and then read
 * back what the editor stored. Each test opens the editor, feeds it images the way a gallery,
 * camera, search screen or cropper would, and acts on rows, menus and dialogs. It then polls the
 * three XML property files in the data folder, which the editor writes on a background thread, or
 * it decodes the picture the combine screen produced. The static list cache in CombineCache is
 * state shared between tests and with the editor. It is cleared before and after every test, and
 * some tests clear it again in the middle to stand for a new process. Most waits use waitFor
 * because the editor's saves happen off the main thread and arrive later.
 */
package com.obletix.combiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obletix.TestUi.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.obletix.TestUi;
import com.obletix.imagecombiner.R;
import com.obletix.pixabay.ui.PixabaySearchActivity;
import com.obletix.ui.ShareSaveActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import app.combine.CombineCache;
import app.image.ImageSizeTier;
import app.media.Preferences;
import storage.StoragePaths;

/**
 * The combine jobs as a user does them: images added to the editor's list, the rows ordered and
 * edited, the list kept, and the images combined into one picture for the save screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CombineEditorTest {

    /**
     * The FileProvider authority used to build content Uris for test pictures. The last test also
     * expects the combined image handed back to a calling app to use this authority.
     */
    static final String AUTHORITY = "com.obletix.imagecombinerpaid.fileprovider";
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    /**
     * Shared application context. Preferences written through it in one test persist only as far
     * as Robolectric resets them between tests.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Set by open() and used by leave() and the lifecycle tests. Each open() replaces it with a
     * new editor instance.
     */
    private ActivityController<CombineEditorActivity> controller;
    private CombineEditorActivity editor;
    /**
     * Kept so a test can send the combine screen to the background and back while a dialog on it
     * stays open.
     */
    private ActivityController<CombineImageActivity> combineController;

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    /**
     * Also public and static so other tests can start from the same empty state.
     */
    public static void freshProcess() throws Exception {
        // The list is cached in a static field; each test starts as a new process does.
        cacheField("combineList").set(null, null);
        TestUi.forgetFileProviderFolders();
    }

    @After
    public void tearDown() throws Exception {
        // The quality test raises the size tier through a static setter. Putting it back to 0
        // keeps every other test on a single quality.
        ImageSizeTier.setSize(0);
        freshProcess();
    }

    static Field cacheField(String name) throws Exception {
        // The cache fields are private, so they are reached by reflection. A field that is renamed
        // fails here with NoSuchFieldException rather than being silently skipped.
        Field field = CombineCache.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A PNG of one colour, offered as a gallery offers it: a content Uri with a display name. */
    public static Uri picture(Context context, String name, int width, int height, int color) throws Exception {
        // Pictures go into a "share" folder in the cache directory, which the Uri below is built
        // from. Two pictures with the same name overwrite each other.
        File dir = new File(context.getCacheDir(), "share");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect and the colour reads
            // back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }

    private Uri picture(String name, int width, int height, int color) throws Exception {
        return picture(context, name, width, height, color);
    }

    /** One of the three files that keep the list (index to path, size level or rotation). */
    public static Properties saved(Context context, String file) {
        // A file that is missing or only half written leaves the properties empty, so callers that
        // poll simply see zero entries and try again.
        Properties properties = new Properties();
        // The editor writes its files on a background thread, all under this lock.
        synchronized (CombineCache.class) {
            try (FileInputStream in = new FileInputStream(new File(StoragePaths.getDataDir(context), file))) {
                properties.loadFromXML(in);
            } catch (Exception e) {
                // not written yet
            }
        }
        return properties;
    }

    private Properties paths() {
        // The index-to-path file: keys "0" to "n-1" in list order, each mapped to the path of the
        // editor's own copy of the image.
        return saved(context, "savedImageData3.data");
    }

    /** The first letters of the saved copies' names, in list order. */
    private String savedOrder() {
        StringBuilder order = new StringBuilder();
        Properties paths = paths();
        // This relies on the keys running without gaps from "0". Copies are named starting with
        // the source name, so "b.png ..." gives 'b', and a list of b, a, c gives "bac".
        for (int i = 0; i < paths.size(); i++) {
            order.append(new File(paths.getProperty(String.valueOf(i))).getName().charAt(0));
        }
        return order.toString();
    }

    private static boolean loadingShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a loading spinner that is still showing counts. A dismissed one stays in the
            // shown list but no longer blocks.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Opens the editor; a restored list is saved again, which is waited for too. */
    private void open(int rows) throws Exception {
        open(rows, new Intent(context, CombineEditorActivity.class));
    }

    private void open(int rows, Intent intent) throws Exception {
        // The save time is read before the editor is built, so the wait below can tell whether a
        // new save has happened.
        long saved = cacheTime();
        controller = Robolectric.buildActivity(CombineEditorActivity.class, intent).setup();
        editor = controller.get();
        // For an empty list there is nothing to save again, so only the spinner and the row count
        // are waited for. With rows, the wait also requires lastUpdated to change from its value
        // before the open, which proves the restored list was written back.
        waitFor(() -> !loadingShown() && list().getAdapter().getItemCount() == rows
                && (rows == 0 || cacheTime() != saved));
    }

    /** When the list was last saved. */
    private static long cacheTime() {
        try {
            // A failed reflective read becomes an AssertionError, so the lambdas that call this
            // need no checked exceptions.
            return cacheField("lastUpdated").getLong(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the editor, and lets the list writes it started (200 ms later) land. */
    private void leave() throws InterruptedException {
        controller.pause().stop().destroy();
        // A 500 ms sleep is well past the 200 ms delay, so the next open or freshProcess does not
        // race a late write.
        Thread.sleep(500);
    }

    /** What the gallery returns for a multiple pick. */
    private void pick(Uri... uris) throws Exception {
        // Counted before the pick so that a pick onto an existing list waits for exactly its new
        // entries. For example, 2 rows plus 3 Uris waits for 5 paths.
        final int expected = paths().size() + uris.length;
        // The first Uri seeds the ClipData with an empty label and the rest are appended. At least
        // one Uri must be passed, or uris[0] throws.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // 714 is the request code that the gallery test asserts the editor uses for its
        // multiple-pick intent.
        shadowOf(editor).callOnActivityResult(714, Activity.RESULT_OK, data);
        waitFor(() -> paths().size() == expected);
    }

    private RecyclerView list() {
        RecyclerView list = editor.findViewById(R.id.imageList);
        // The list is measured and laid out on every lookup so the RecyclerView binds view
        // holders. Without this, findViewHolderForAdapterPosition returns null.
        layOut(list, 1080, 1600);
        return list;
    }

    private View row(int position) {
        // Works only for positions bound by the 1080 x 1600 layout. A row that was never bound
        // gives a NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.TextView01)).getText().toString();
    }

    private Bitmap thumbnail(int position) {
        return ((BitmapDrawable) ((ImageView) row(position).findViewById(R.id.thumbnailView)).getDrawable()).getBitmap();
    }

    private void rotateFirstRow() throws Exception {
        // Rotating turns the first row 90 degrees, so a wide picture must come back taller than it
        // is wide.
        row(0).findViewById(R.id.buttonRotate).performClick();
        // A save still pending from the pick may write the new angle before the turned thumbnail is in.
        waitFor(() -> thumbnail(0).getHeight() > thumbnail(0).getWidth()
                && "90".equals(saved(context, "savedImageRotations3.data").getProperty("0")));
    }

    /** The layout pass that a shown window gets on a device. */
    private static void layOut(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        // Clicks often post work, such as showing a dialog or starting an activity, which runs
        // only once the main looper is idled.
        ShadowLooper.idleMainLooper();
    }

    /** Adding: the sheet offers gallery, camera and Pixabay. */
    private ShadowActivity.IntentForResult chooseSource(int option) {
        click(R.id.addImageButton);
        // The bottom sheet is taken as the latest dialog. firstOption, secondOption and
        // thirdOption are gallery, camera and search, as the tests below assert.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        ShadowLooper.idleMainLooper();
        return nextForResult(editor);
    }

    /** The next screen started for a result, past those started without one (the consent screen). */
    static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Starts made with plain startActivity also appear in this queue with a negative request
        // code. They are drained and dropped until a real result start or the end of the queue.
        while (next != null && next.requestCode < 0) {
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next;
    }

    private static String latestMessage() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown, so a wait comparing against it just keeps
        // polling.
        return latest == null ? null : String.valueOf(shadowOf(latest).getMessage());
    }

    /** The next start of the given screen, past the others (the consent screen). */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent[] found = new Intent[1];
        // Each poll drains the started-activity queue until it finds the wanted class.
        // Non-matching starts are consumed, so a later call cannot see them again.
        waitFor(() -> {
            for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null && found[0] == null;
                    next = shadowOf(activity).getNextStartedActivity()) {
                // found[0] goes back to null on a mismatch, and the loop ends on the first match.
                found[0] = screen.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void galleryPickAddsCopiesWithTheirNames() throws Exception {
        // With this preference on, rows show the picked file's display name rather than the name
        // of the editor's copy.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Preferences.useOriginalName, true).commit();
        open(0);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.emptyLayout).getVisibility());
        // The empty view is visible before any image is added and must be GONE once rows exist, as
        // checked at the end.
        ShadowActivity.IntentForResult gallery = chooseSource(R.id.firstOption);
        assertEquals(714, gallery.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertTrue(gallery.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        pick(picture("red.png", 40, 20, RED), picture("blue.png", 30, 30, BLUE));
        assertEquals("red.png", rowText(0));
        assertEquals("blue.png", rowText(1));
        // The copy's name starts with the source name plus a space. Its pixel proves the image
        // data was copied, not just the path.
        File copy = new File(paths().getProperty("0"));
        assertEquals(StoragePaths.getImageDir(context), copy.getParent());
        assertTrue(copy.getName().startsWith("red.png "));
        assertEquals(RED, BitmapFactory.decodeFile(copy.getPath()).getPixel(5, 5));
        // The 40 x 20 picture gives a 40-wide thumbnail, so small images are shown unscaled.
        assertEquals(40, thumbnail(0).getWidth());
        assertEquals(View.GONE, editor.findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void cameraPhotoAndPixabayImagesAreAdded() throws Exception {
        // A fake camera app with an IMAGE_CAPTURE filter is registered so the editor finds an app
        // to handle the camera option.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capture);
        open(0);

        ShadowActivity.IntentForResult photo = chooseSource(R.id.secondOption);
        assertEquals(2, photo.requestCode);
        // The editor supplies the output Uri. The test writes a 32 x 24 JPEG there as a camera
        // would, then returns RESULT_OK with no data.
        Uri output = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        shot.eraseColor(BLUE);
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).receiveResult(photo.intent, Activity.RESULT_OK, null);
        // The photo becomes the first row. Its height of 24 is checked at the end, after the later
        // adds.
        waitFor(() -> paths().size() == 1);

        // The search screen is reached with request code 715 and returns its image as the result's
        // data Uri.
        ShadowActivity.IntentForResult search = chooseSource(R.id.thirdOption);
        assertEquals(715, search.requestCode);
        assertEquals(PixabaySearchActivity.class.getName(), search.intent.getComponent().getClassName());
        // The search screen returning no data changes nothing; a file that is no image is refused.
        shadowOf(editor).receiveResult(search.intent, Activity.RESULT_OK, null);
        File notAnImage = new File(context.getCacheDir(), "notes.txt");
        try (OutputStream out = new FileOutputStream(notAnImage)) {
            out.write("text".getBytes());
        }
        shadowOf(editor).receiveResult(search.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
        waitFor(() -> context.getString(R.string.imageLoadError).equals(latestMessage()));
        // After the refused file and the empty result, only this picture is added, bringing the
        // list to two.
        shadowOf(editor).receiveResult(search.intent, Activity.RESULT_OK, new Intent().setData(picture("found.png", 20, 20, RED)));
        waitFor(() -> paths().size() == 2);
        assertEquals(24, thumbnail(0).getHeight());
    }

    @Test
    public void dragAndSortOrdersAreSaved() throws Exception {
        open(0);
        // Starting order is b, a, c, so sorting and dragging each give a distinct result.
        pick(picture("b.png", 20, 20, RED), picture("a.png", 20, 20, BLUE), picture("c.png", 20, 20, RED));
        assertEquals("bac", savedOrder());

        // Long-press the first row and drag it below the other two.
        RecyclerView list = list();
        View first = row(0);
        // The touch starts at the centre of the first row, in list coordinates.
        float x = first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the pointer for a second of looper time turns the touch into a long press, which
        // starts the drag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Twelve moves of a quarter row height each carry the pointer three row heights down. Each
        // step is laid out again and idled so the drag helper can swap rows as it passes them.
        for (int i = 1; i <= 12; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + i * first.getHeight() / 4f, 0));
            list();
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + 3 * first.getHeight(), 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The dragged row b ends up below a and c, so the saved order goes from "bac" to "acb".
        waitFor(() -> savedOrder().equals("acb"));

        // The first sort by name is ascending ("abc"). Choosing it again reverses the order to
        // "cba", and the row text follows the new order.
        shadowOf(editor).clickMenuItem(R.id.menuSortByName);
        waitFor(() -> savedOrder().equals("abc"));
        shadowOf(editor).clickMenuItem(R.id.menuSortByName);
        waitFor(() -> savedOrder().equals("cba"));
        assertTrue(rowText(0).startsWith("c.png "));
    }

    @Test
    public void rowsAreRemovedRotatedAndGivenAQuality() throws Exception {
        open(0);
        // The long picture (2100 x 8) is the second row, the one whose quality choices are
        // checked.
        pick(picture("wide.png", 40, 20, RED), picture("long.png", 2100, 8, BLUE));
        rotateFirstRow();
        assertEquals(20, thumbnail(0).getWidth());
        // A 40 x 20 picture turned 90 degrees gives a 20 x 40 thumbnail.
        assertEquals(40, thumbnail(0).getHeight());

        // Nothing sets the device's size tier, so one quality is offered: the control is hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.buttonSettings).getVisibility());
        // Size level "0" is what the editor stores for a row while only one quality is offered.
        assertEquals("0", saved(context, "savedImageSizes3.data").getProperty("1"));
        // Where the tier allows large images, the dialog offers what each image has room for.
        ImageSizeTier.setSize(8192);
        row(1).findViewById(R.id.buttonSettings).performClick();
        AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, quality.findViewById(R.id.radioNative).getVisibility());
        // Choosing native size with "apply to all" checked stores level "2" for the long row. The
        // test expects the first row to stay at "0" all the same.
        quality.findViewById(R.id.radioNative).performClick();
        quality.findViewById(R.id.checkApplyToAll).performClick();
        quality.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "2".equals(saved(context, "savedImageSizes3.data").getProperty("1")));
        assertEquals("0", saved(context, "savedImageSizes3.data").getProperty("0"));

        // Removing row 0 leaves one saved path, and the long picture moves up to the first row.
        row(0).findViewById(R.id.buttonRemove).performClick();
        waitFor(() -> paths().size() == 1);
        assertTrue(rowText(0).startsWith("long.png "));
    }

    @Test
    public void cropReplacesTheRowWithTheCroppedImage() throws Exception {
        open(0);
        pick(picture("wide.png", 80, 40, RED));
        // The path before cropping is kept so the wait below can spot the replacement.
        String before = paths().getProperty("0");
        row(0).findViewById(R.id.buttonCrop).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The crop screen may start after a background step, so the next start with a result is
        // polled for and kept in the array.
        waitFor(() -> (started[0] = nextForResult(editor)) != null);
        ShadowActivity.IntentForResult crop = started[0];
        assertEquals(203, crop.requestCode);

        // The cropper is run for real from the editor's intent. Its last button is pressed to
        // confirm the default selection, and its result is passed back to the editor.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        TestUi.layout(cropper);
        lastButton(cropper.getWindow().getDecorView()).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // Cropping replaces the row's file rather than adding a row, as the final count of 1
        // confirms.
        waitFor(() -> !before.equals(paths().getProperty("0")));
        assertTrue(rowText(0).startsWith("Cropped_wide.png "));
        Bitmap cropped = BitmapFactory.decodeFile(paths().getProperty("0"));
        // From the 80 x 40 source, the cropper's default selection is expected to give 64 x 32.
        assertEquals(64, cropped.getWidth());
        assertEquals(32, cropped.getHeight());
        assertEquals(1, paths().size());
    }

    private static Button lastButton(View view) {
        Button last = null;
        // Depth first: a Button found later in tree order replaces an earlier one, so the result
        // is the last Button drawn in the hierarchy.
        if (view instanceof Button) {
            last = (Button) view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = lastButton(((ViewGroup) view).getChildAt(i));
                last = found != null ? found : last;
            }
        }
        return last;
    }

    @Test
    public void clearAsksFirstAndShowsTheEmptyView() throws Exception {
        open(0);
        // Combining with no rows shows the no-images message and starts nothing.
        click(R.id.combineImagesButton);
        assertEquals(context.getString(R.string.noImagesMessage), latestMessage());

        pick(picture("a.png", 20, 20, RED), picture("b.png", 20, 20, BLUE));
        click(R.id.clearImagesButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative answer must leave both rows in place. Only the positive answer clears the
        // list and its saved paths.
        assertEquals(2, list().getAdapter().getItemCount());
        click(R.id.clearImagesButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> paths().isEmpty());
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void listIsRestoredAndExpires() throws Exception {
        open(0);
        pick(picture("b.png", 40, 20, RED), picture("a.png", 20, 20, BLUE));
        rotateFirstRow();
        leave();

        // Reopening restores both rows. The first row's thumbnail is 40 high, so its rotation was
        // restored along with its path.
        open(2);
        assertTrue(rowText(0).startsWith("b.png "));
        assertEquals(40, thumbnail(0).getHeight());
        leave();

        // A new process reads the files once; the list read is kept for the next read.
        freshProcess();
        // With lastUpdated at 0 and the static list cleared, the first call reads the files. The
        // second call must return the list kept from that read, which has two entries.
        cacheField("lastUpdated").setLong(null, 0L);
        CombineCache.getCombineList(context);
        assertEquals(2, CombineCache.getCombineList(context).size());

        // Five minutes after the list was last saved it is dropped, unless it is to be kept.
        Field lastUpdated = cacheField("lastUpdated");
        // 301000 ms is just past five minutes (300000 ms), so the list counts as expired.
        lastUpdated.setLong(null, lastUpdated.getLong(null) - 301000L);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Preferences.keepCache, true).commit();
        // With keepCache on, the expired list is still opened with its two rows. Leaving saves it
        // again, which moves lastUpdated forward, hence the second shift below.
        open(2);
        leave();
        lastUpdated.setLong(null, lastUpdated.getLong(null) - 301000L);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Preferences.keepCache, false).commit();
        // With keepCache off, the same age drops the list, so the editor opens empty.
        open(0);
        leave();

        // A new process reads the files, and deletes them with the copies when they are that old.
        freshProcess();
        // Here the age comes from the file's modification time, since the static cache is empty in
        // the new process.
        File data = new File(StoragePaths.getDataDir(context), "savedImageData3.data");
        data.setLastModified(System.currentTimeMillis() - 301000L);
        open(0);
        // Expiry on a fresh read deletes the copied images too, so the image folder is empty.
        assertEquals(0, new File(StoragePaths.getImageDir(context)).list().length);
    }

    @Test
    public void consentGivenLaterRestartsTheEditorOnce() throws Exception {
        open(0);
        // Consent changes while the editor is open. The next resume must restart the editor once,
        // and a later resume must start nothing.
        Preferences.setDataConsent(context, 1);
        controller.pause().resume();
        started(editor, CombineEditorActivity.class);
        controller.pause().resume();
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    /** The editor's combine button, then the interstitial stand-in, then the combine screen. */
    private CombineImageActivity combineScreen() throws Exception {
        // An interstitial is cached first so the combine button shows it before moving on.
        ads.helper.AppodealHelper.cacheInterstitial(editor);
        ShadowLooper.idleMainLooper();
        click(R.id.combineImagesButton);
        // The interstitial is closed through the last button in its window, whose text must be
        // "Close". Only then does the combine screen start.
        Button close = lastButton(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Close", close.getText().toString());
        close.performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = started(editor, CombineImageActivity.class);
        combineController = Robolectric.buildActivity(CombineImageActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return combineController.get();
    }

    private static Uri save(CombineImageActivity screen) throws Exception {
        screen.findViewById(R.id.combineSaveButton).performClick();
        // The save button leads to the share screen. The saved image's Uri is read from its
        // "EXTRA_URI" extra.
        return started(screen, ShareSaveActivity.class).getParcelableExtra("EXTRA_URI");
    }

    private static void assertColor(int expected, int actual) {
        // Checks the blue, green and red bytes (shifts 0, 8 and 16), each within 39 of the
        // expected value, because JPEG output shifts colours slightly. Alpha is not compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 40);
        }
    }

    @Test
    public void twoImagesAreJoinedSideBySideWithSpacingAndALine() throws Exception {
        open(0);
        pick(picture("red.png", 100, 50, RED), picture("blue.png", 60, 60, BLUE));
        CombineImageActivity screen = combineScreen();
        ((SeekBar) screen.findViewById(R.id.combineSpacingSeek)).setProgress(20);
        // The line picker opens as a dialog fragment tagged "line". Its window is laid out by hand
        // so its seek bar and apply button work.
        screen.findViewById(R.id.combineLineButton).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("line");
        View pickerRoot = picker.getDialog().getWindow().getDecorView();
        layOut(pickerRoot, 1000, 1400);
        ShadowLooper.idleMainLooper();
        ((SeekBar) pickerRoot.findViewById(R.id.line_size_seek_bar)).setProgress(4);
        // The chosen size outlasts a trip to the background.
        combineController.pause().stop().start().resume();
        // Applying after a pause-stop-start-resume cycle proves the chosen line size survived it.
        pickerRoot.findViewById(R.id.button_apply).performClick();

        Uri result = save(screen);
        assertTrue(result.getPath().endsWith(".jpg"));
        // The result is a file path, and JPEG is expected because neither picture has
        // transparency.
        Bitmap combined = BitmapFactory.decodeFile(result.getPath());
        // 100 + a gap of 20% of the common height 50 + the second image scaled to 50 x 50
        assertEquals(160, combined.getWidth());
        assertEquals(50, combined.getHeight());
        // From the left: red inside the first image, white at 101 and 109 on each side of the gap,
        // black line at 105, and blue inside the scaled second image.
        assertColor(RED, combined.getPixel(50, 25));
        assertColor(0xFFFFFFFF, combined.getPixel(101, 25));
        assertColor(0xFF000000, combined.getPixel(105, 25));
        assertColor(0xFFFFFFFF, combined.getPixel(109, 25));
        assertColor(BLUE, combined.getPixel(135, 25));
    }

    @Test
    public void anImageWithTransparencyIsCombinedIntoAPng() throws Exception {
        open(0);
        // An alpha of 0x40 in the second picture makes the output PNG, checked from the decoded
        // MIME type as well as the file name.
        pick(picture("solid.png", 30, 30, RED), picture("clear.png", 30, 30, 0x400000FF));
        Uri result = save(combineScreen());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding into options alone fills outMimeType from the file's header.
        BitmapFactory.decodeFile(result.getPath(), options);
        assertEquals("image/png", options.outMimeType);
        assertTrue(result.getPath().endsWith(".png"));
    }

    @Test
    public void anAppThatAsksForAnImageGetsTheCombinedImage() throws Exception {
        Intent ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // The editor must be the app that resolves an openable image request.
        ComponentName answering = ask.resolveActivity(context.getPackageManager());
        assertEquals(CombineEditorActivity.class.getName(), answering.getClassName());
        open(0, new Intent(ask).setComponent(answering));
        // Backing out of such a request returns RESULT_CANCELED and finishes the editor.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        leave();

        open(0, new Intent(ask).setComponent(answering));
        pick(picture("red.png", 50, 50, RED), picture("blue.png", 50, 50, BLUE));
        click(R.id.combineImagesButton);
        ShadowActivity.IntentForResult combine = nextForResult(editor);
        // When called for a result, the editor starts the combine screen with request code 811
        // rather than the plain start used in combineScreen.
        assertEquals(811, combine.requestCode);
        CombineImageActivity screen = Robolectric.buildActivity(CombineImageActivity.class, combine.intent).setup().get();
        screen.findViewById(R.id.combineSaveButton).performClick();
        // In this mode the combine screen finishes with a result instead of opening the share
        // screen.
        waitFor(screen::isFinishing);
        // The combine screen's result is passed to the editor, which then sets its own result for
        // the calling app.
        shadowOf(editor).receiveResult(combine.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri result = shadowOf(editor).getResultIntent().getData();
        assertEquals(AUTHORITY, result.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(result)) {
            Bitmap combined = BitmapFactory.decodeStream(in);
            // Two 50 x 50 pictures side by side make a 100-wide image, red on the left and blue on
            // the right.
            assertEquals(100, combined.getWidth());
            assertColor(RED, combined.getPixel(25, 25));
            assertColor(BLUE, combined.getPixel(75, 25));
        }
    }
}
