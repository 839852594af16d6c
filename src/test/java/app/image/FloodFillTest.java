/*
 * Robolectric tests run with native graphics, so bitmap pixels are really read and written. They
 * check that FloodFill clears only the region joined to the start point and takes in near colours
 * within its tolerance. They also check that ImageMasker keeps two overlapping requests apart,
 * that BitmapUtils.decodeSampledFile gives null for a missing file, and that hasTransparentPixels
 * lets its threads end.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obletix.TestUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The magic wand's flood fill clears one region of one colour and leaves the rest; the image tools
 * beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloodFillTest {

    @Test
    public void clearsTheConnectedRegionOnly() {
        // Columns 0 and 1 form the left red half, and columns 3 to 5 form the right one.
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < 4; y++) {
            bitmap.setPixel(2, y, Color.BLUE);      // a wall between the two red halves
        }
        // The colour to clear is read from the start pixel, and matching pixels become
        // transparent.
        FloodFill fill = new FloodFill(bitmap, bitmap.getPixel(0, 0), Color.TRANSPARENT);
        fill.floodFill(0, 0);
        Bitmap out = fill.getBitmap();

        assertEquals(Color.TRANSPARENT, out.getPixel(0, 0));
        // The opposite corner of the left half is reached too, so the fill spreads across rows.
        assertEquals(Color.TRANSPARENT, out.getPixel(1, 3));
        assertEquals(Color.BLUE, out.getPixel(2, 1));
        // This pixel is the same red as the start, but the wall cuts it off, so it stays.
        assertEquals(Color.RED, out.getPixel(4, 2));
    }

    @Test
    public void toleranceTakesInNearColours() {
        Bitmap bitmap = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(100, 100, 100));
        // The test expects this pixel inside a tolerance of 10, and the next one, 30 off in red,
        // outside it.
        bitmap.setPixel(1, 0, Color.rgb(108, 95, 100));
        bitmap.setPixel(2, 0, Color.rgb(130, 100, 100));
        bitmap.setPixel(3, 0, Color.rgb(100, 100, 100));
        FloodFill fill = new FloodFill(bitmap, bitmap.getPixel(0, 0), Color.TRANSPARENT);
        fill.setTolerance(10);
        fill.floodFill(0, 0);
        Bitmap out = fill.getBitmap();

        assertEquals(Color.TRANSPARENT, out.getPixel(1, 0));
        assertEquals(Color.rgb(130, 100, 100), out.getPixel(2, 0));
        // This pixel equals the start colour but can only be reached through the pixel that was
        // kept, so it is kept too.
        assertEquals(Color.rgb(100, 100, 100), out.getPixel(3, 0));
    }

    @Test
    public void backToBackSegmentationsKeepTheirOwnImages() {
        List<Bitmap> results = new ArrayList<>();
        ImageMasker masker = new ImageMasker(new ImageMasker.Listener() {
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onResult(Bitmap bitmap) {
                // Results may arrive on a thread other than the test's, which reads the list in
                // waitFor.
                synchronized (results) {
                    results.add(bitmap);
                }
            }
        });
        masker.segment(TestUi.stripes(40, 40, Color.WHITE, Color.RED, Color.WHITE), 50);
        masker.segment(TestUi.stripes(20, 20, Color.WHITE, Color.RED, Color.WHITE), 50);
        TestUi.waitFor(() -> {
            synchronized (results) {
                return results.size() == 2;
            }
        });
        // Both images are sent before either returns. Their widths, 40 plus 20, give 60, while two
        // results from the same image would give 80 or 40.
        assertEquals(60, results.get(0).getWidth() + results.get(1).getWidth());
    }

    @Test
    public void undecodableFileWithARotationGivesNull() {
        assertNull(BitmapUtils.decodeSampledFile("/no/such/image.png", 90, 100));
    }

    @Test
    public void transparencyCheckLeavesNoThreadsBehind() throws InterruptedException {
        int before = Thread.activeCount();
        for (int i = 0; i < 3; i++) {
            assertTrue(BitmapUtils.hasTransparentPixels(TestUi.stripes(8, 8, Color.RED, Color.TRANSPARENT)));
        }
        // Any threads started by the checks get up to ten seconds to end before the final count.
        long end = System.currentTimeMillis() + 10000;
        while (Thread.activeCount() > before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Thread.activeCount() <= before);
    }
}
