package app.image;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The magic wand's flood fill clears one region of one colour and leaves the rest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloodFillTest {

    @Test
    public void clearsTheConnectedRegionOnly() {
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < 4; y++) {
            bitmap.setPixel(2, y, Color.BLUE);      // a wall between the two red halves
        }
        FloodFill fill = new FloodFill(bitmap, bitmap.getPixel(0, 0), Color.TRANSPARENT);
        fill.floodFill(0, 0);
        Bitmap out = fill.getBitmap();

        assertEquals(Color.TRANSPARENT, out.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, out.getPixel(1, 3));
        assertEquals(Color.BLUE, out.getPixel(2, 1));
        assertEquals(Color.RED, out.getPixel(4, 2));
    }

    @Test
    public void toleranceTakesInNearColours() {
        Bitmap bitmap = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(100, 100, 100));
        bitmap.setPixel(1, 0, Color.rgb(108, 95, 100));
        bitmap.setPixel(2, 0, Color.rgb(130, 100, 100));
        bitmap.setPixel(3, 0, Color.rgb(100, 100, 100));
        FloodFill fill = new FloodFill(bitmap, bitmap.getPixel(0, 0), Color.TRANSPARENT);
        fill.setTolerance(10);
        fill.floodFill(0, 0);
        Bitmap out = fill.getBitmap();

        assertEquals(Color.TRANSPARENT, out.getPixel(1, 0));
        assertEquals(Color.rgb(130, 100, 100), out.getPixel(2, 0));
        assertEquals(Color.rgb(100, 100, 100), out.getPixel(3, 0));
    }
}
