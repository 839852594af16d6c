/*
 * Checks that each screen can be created and resumed from the intent its caller builds. The open
 * method runs Robolectric setup on the intent's component and fails if the activity is missing or
 * destroyed. A real PNG is written to the cache directory first and passed to the screens that
 * need an image URI or path. The share receivers are each tried with both a single stream and a
 * multiple-stream intent. Native graphics mode is on so that bitmap drawing and PNG compression in
 * writeImage really run.
 */
package com.obletix.imagecombinersource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.obletix.ads.ui.IcPromoActivity;
import com.obletix.ads.ui.IcSubPromoActivity;
import com.obletix.ads.ui.IcSubPromoTestActivity;
import com.obletix.ads.ui.InterstitialLaunchActivity;
import com.obletix.backremove.ui.ShadowActivity;
import com.obletix.blend.ui.BlendImageActivity;
import com.obletix.collage.ui.CollageActivity;
import com.obletix.collage.ui.ShareToCollage;
import com.obletix.combiner.CombineEditorActivity;
import com.obletix.combiner.CombineImageActivity;
import com.obletix.dataprotection.ConsentDataActivity;
import com.obletix.pixabay.ui.PixabaySearchActivity;
import com.obletix.sticker.ui.ShareToEraser;
import com.obletix.sticker.ui.StickerEraserActivity04;
import com.obletix.ui.ShareSaveActivity;
import com.obletix.ui.ShareSavePngActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.media.Preferences;
import res.ViewIds;

/**
 * The program starts, and every screen opens from the intent that its caller builds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * The application context, shared by intent building, preferences and the cache directory.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void mainScreenComesUpWithItsButtons() {
        // Built with no consent stored, so the consent screen may also be queued; only the
        // presence of the views is checked here.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{ViewIds.combineButton, ViewIds.collageButton, ViewIds.blendButton,
                ViewIds.chooseImageButton, ViewIds.overflowButton}) {
            // findViewById returns null for any missing view, so each id must resolve inside the
            // main screen's layout.
            assertNotNull(main.findViewById(id));
        }
    }

    @Test
    public void everyScreenOpensFromItsCallersIntent() throws Exception {
        // One red PNG serves every screen below. It goes as a file URI where a screen reads
        // EXTRA_URI or intent data, and as a plain path for the eraser's IMAGE_PATH.
        Uri image = Uri.fromFile(writeImage("shared.png"));
        // The image search is pointed at a closed local port instead of the internet.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Preferences.searchBaseUrl, "http://127.0.0.1:9/api/").commit();
        open(intent(SplashActivity.class));
        open(intent(SettingsActivity.class));
        open(intent(SettingsFilenameActivity.class));
        open(intent(CombineEditorActivity.class));
        // CombineImageActivity gets only a long under arrayKey.
        open(intent(CombineImageActivity.class).putExtra("arrayKey", 1L));
        open(intent(ShareSaveActivity.class).putExtra("EXTRA_URI", image));
        open(intent(ShareSavePngActivity.class).putExtra("EXTRA_URI", image));
        open(intent(PixabaySearchActivity.class));
        // The eraser also needs two booleans alongside the path, passed here as extras.
        open(intent(StickerEraserActivity04.class).putExtra("IMAGE_PATH", image.getPath())
                .putExtra("IS_CIRCLE", false).putExtra("IS_SHARE_SAVE", true));
        open(intent(ShadowActivity.class).putExtra("EXTRA_URI", image));
        open(intent(CollageActivity.class).putExtra("EXTRA_URI", image));
        open(intent(BlendImageActivity.class));
        open(intent(ConsentDataActivity.class).putExtra("EXTRA_RESTART", false));
        open(intent(IcPromoActivity.class));
        open(intent(IcSubPromoActivity.class));
        open(intent(IcSubPromoTestActivity.class));
        open(intent(InterstitialLaunchActivity.class));
        // The crop screen takes the image as intent data rather than as an extra.
        open(new Intent(context, CropImageActivity.class).setData(image));
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(image);
        // Each receiver gets two intents under the same EXTRA_STREAM key: ACTION_SEND with one
        // URI, and ACTION_SEND_MULTIPLE with a one-item list.
        for (Class<? extends Activity> receiver : new Class[]{ShareToImageCombiner.class, ShareToCollage.class, ShareToEraser.class}) {
            open(intent(receiver).setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image));
            open(intent(receiver).setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        }
    }

    /**
     * Builds an explicit intent naming only the component. Callers add the action, type and extras
     * themselves.
     */
    private Intent intent(Class<? extends Activity> screen) {
        return new Intent(context, screen);
    }

    /**
     * Creates, starts and resumes the screen from the given intent. The check fails only if the
     * activity is null or already destroyed after setup.
     */
    private void open(Intent intent) {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        assertNotNull(activity);
        assertFalse(activity.isDestroyed());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes a 40x30 ARGB_8888 bitmap filled with red into the cache directory as a PNG and
     * returns that file. The test fails if compress reports failure.
     */
    private File writeImage(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }
}
