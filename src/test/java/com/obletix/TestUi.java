package com.obletix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests do as a user: images made in code, a window with a real size, touches,
 * and waiting for the screens' worker threads.
 */
public final class TestUi {

    /** Window width: a 1024 px wide image fits the blend view (10 px padding) at scale 1. */
    public static final int WIDTH = 1044;

    private TestUi() {
    }

    /** A bitmap of the given colours side by side, in equal vertical stripes. */
    public static Bitmap stripes(int width, int height, int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, colors[x * colors.length / width]);
            }
        }
        return bitmap;
    }

    /** Writes the bitmap as a PNG into the cache folder and returns its file Uri. */
    public static Uri png(String name, Bitmap bitmap) {
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return Uri.fromFile(file);
    }

    /** Measures, lays out and draws the activity's window at WIDTH x 1920. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, 1920);
        root.draw(new Canvas(Bitmap.createBitmap(WIDTH, 1920, Bitmap.Config.ARGB_8888)));
    }

    /** Runs the main looper until done holds, for at most a minute (the machine may be busy). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** A finger put down on the first point, moved through the others and lifted at the last. */
    public static void drag(View view, float... xy) {
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, i, action, xy[2 * i], xy[2 * i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** A tap at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        drag(view, x, y, x, y);
    }

    /**
     * FileProvider keeps the folders it read first in a static map, while every test gets new
     * app folders: tests that hand out file links empty the map around each test.
     */
    public static void forgetFileProviderFolders() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
