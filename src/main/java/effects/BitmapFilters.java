package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Shadow blur and tint in plain Java, so that they run wherever the app runs.
 */
public abstract class BitmapFilters {

    /**
     * Returns the blurred shadow of src, of the same size: black, with src's transparency blurred.
     * The blur runs on a copy scaled down to at most workSize pixels on its long side, with a box
     * of the given radius applied three times (close to a gaussian), and the result is scaled back
     * up.
     */
    public static Bitmap blur(Bitmap src, int workSize, int radius, Context context) {
        int w = src.getWidth();
        int h = src.getHeight();
        float scale = Math.min(1f, (float) workSize / Math.max(w, h));
        int sw = Math.max(1, Math.round(w * scale));
        int sh = Math.max(1, Math.round(h * scale));
        Bitmap small = Bitmap.createScaledBitmap(src, sw, sh, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[sw * sh];
        small.getPixels(pixels, 0, sw, 0, 0, sw, sh);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, sw, sh, radius, true);
            boxBlur(buffer, pixels, sw, sh, radius, false);
        }
        small.setPixels(pixels, 0, sw, 0, 0, sw, sh);
        if (sw == w && sh == h) {
            return small;
        }
        return Bitmap.createScaledBitmap(small, w, h, true);
    }

    /**
     * One box blur of the alpha channel along rows (horizontal) or columns; the colour is dropped.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            long a = 0;
            int count = 0;
            for (int i = -radius; i <= radius; i++) {
                if (i >= 0 && i < length) {
                    a += in[index(line, i, w, horizontal)] >>> 24;
                    count++;
                }
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, w, horizontal)] = (int) (a / count) << 24;
                int leaving = i - radius;
                int entering = i + radius + 1;
                if (leaving >= 0) {
                    a -= in[index(line, leaving, w, horizontal)] >>> 24;
                    count--;
                }
                if (entering < length) {
                    a += in[index(line, entering, w, horizontal)] >>> 24;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }

    /**
     * Returns a copy painted in color, keeping each pixel's transparency.
     */
    public static Bitmap tint(Bitmap src, Context context, int color) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(src, 0, 0, paint);
        return result;
    }
}
