/*
 * Produces new bitmaps with an effect applied to a source: a blur run through a RenderScript blur
 * intrinsic, and a shrink that draws the source scaled down about its center onto a transparent
 * canvas of the same size. Neither method changes the source bitmap.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public abstract class BitmapEffects {
    public static Bitmap blurBitmap(Bitmap bitmap, int radius, Context context) {
        Bitmap blurredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // Each call creates and then destroys its own RenderScript context, allocations and
        // script, so no state carries between calls.
        RenderScript rs = RenderScript.create(context.getApplicationContext());
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());

        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // ScriptIntrinsicBlur accepts radii above 0 up to 25 and throws outside that range.
        blurScript.setRadius(radius);
        blurScript.setInput(input);
        blurScript.forEach(output);

        output.copyTo(blurredBitmap);
        input.destroy();
        output.destroy();
        blurScript.destroy();
        rs.destroy();

        return blurredBitmap;
    }
    public static Bitmap shrinkByPercent(Bitmap bitmap, float percentShrink){
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // A shrink of 20 percent gives a factor of 0.8, so a 100 by 100 source is drawn 80 by 80
        // with a 10 pixel transparent margin on each side.
        float factor = (100 - percentShrink)/100;
        Bitmap output = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // The center is moved to the origin before scaling and back afterwards, so the scaled
        // image stays centered.
        Matrix matrix = new Matrix();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(factor, factor);
        matrix.postTranslate(bitmapWidth / 2, bitmapHeight / 2);

        canvas.drawBitmap(bitmap, matrix, paint);

        return output;
    }
}
