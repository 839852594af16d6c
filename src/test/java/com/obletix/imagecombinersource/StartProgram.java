/*
 * Renders the launcher screen once under Robolectric with native graphics, so the decor view draws
 * into a real bitmap. The test builds and resumes MainActivity and drains the main looper. It then
 * forces a 1080x1920 measure and layout on the window's decor view, draws it into an ARGB bitmap,
 * saves that as a PNG and walks the view tree printing visible, non-empty texts. The only
 * assertion is that the written file is not empty.
 */
package com.obletix.imagecombinersource;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the launcher screen under Robolectric, writes a picture of its window to
 * target/main-screen.png and prints the texts on screen (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted during setup before measuring, so views filled in by posted tasks
        // appear in the picture.
        ShadowLooper.idleMainLooper();
        View root = controller.get().getWindow().getDecorView();
        // EXACTLY specs fix the window at 1080x1920 whatever Robolectric's default display is;
        // they match the bitmap size below so nothing is clipped or left blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
        printTexts(root);
        assertTrue(out.length() > 0);
    }

    private static void printTexts(View view) {
        // Returning here prunes the whole subtree, since children of an invisible or gone parent
        // are not on screen either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
