/*
 * Renders the source bitmap with an optional drop shadow. buildBlurredBitmap shrinks the source
 * and, when the blur percent maps to a positive level, blurs it and masks the sharp image through
 * the blur, caching the result per level. render then, if offset is positive, draws a tinted
 * blurred shadow shifted right and down, and draws the blurred bitmap centered on top. The setters
 * only store values; they take effect on the next render.
 */
package sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import effects.BitmapFilters;
import app.image.BitmapEffects;
import app.image.BitmapUtils;

public class ShadowRenderer {
    private String TAG = "StickerShadow";
    private Bitmap sourceBitmap, blurredBitmapCache;
    /**
     * Passed to BitmapEffects.shrinkByPercent both for the shadow source and for the main bitmap.
     */
    final float shrinkPercent = 10f;
    private int offset = 0;
    private int blurPercent = 0;
    private int opacity = 0;
    private int cachedBlurLevel = 0;
    private int shadowColor = 0xFF000000;

    public ShadowRenderer(Bitmap sourceBitmap){
        this.sourceBitmap = sourceBitmap;
    }
    private Bitmap shadowBlurCache;
    /**
     * The blur is built once from the source and kept; later calls only re-tint it. Exact
     * Color.BLACK, the default, returns the cached blur untinted.
     */
    private synchronized Bitmap buildTintedBlur(Context context) {
        if (shadowBlurCache != null) {
        } else {
            shadowBlurCache = BitmapFilters.blur(BitmapEffects
                            .shrinkByPercent(sourceBitmap, shrinkPercent),
                    512, 10, context);
        }
        int targetColor = shadowColor;

        if (targetColor != Color.BLACK) {
            return BitmapFilters
                    .tint(shadowBlurCache, context,
                            targetColor);
        } else {

            return shadowBlurCache;
        }
    }

    private int computeAlpha() {

        // Higher opacity gives lower alpha: opacity 0 gives 255, 50 gives round(121)+13 = 134, 100
        // gives 13.
        int alphaValue = Math.round((100f - opacity) / 100f * 242f) + 13;
        Log.i(TAG,"alphaValue: " +alphaValue);
        return alphaValue;
    }

    public synchronized Bitmap render( Context context) {
        Bitmap blurredBitmap = buildBlurredBitmap(context);

        final int blurredW = blurredBitmap.getWidth();
        final int blurredH = blurredBitmap.getHeight();
        float maxSize = BitmapUtils.getMaxDimension(blurredBitmap);
        // Shadow shift scales with the larger bitmap side: offset 50 and maxSize 400 give
        // 0.5*400/40 = 5, moving the shadow 5 right and 2.5 down.
        float dimension = (offset / 100f * maxSize) / 40f;
        // The result is exactly the blurred bitmap's size, so shadow pixels shifted past its edges
        // are not drawn.
        final int resultW = blurredW;
        final int resultH = blurredH;

        Bitmap resultBitmap = Bitmap.createBitmap(resultW, resultH,
                Bitmap.Config.ARGB_8888);
        Canvas resultCav = new Canvas(resultBitmap);
        Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imgPaint.setFilterBitmap(true);
        imgPaint.setAntiAlias(true);

        if (offset > 0) {
            imgPaint.setAlpha(computeAlpha());

            Bitmap coloredBlurredBitmap = buildTintedBlur(context);

            Matrix shadowMatrix = new Matrix();
            shadowMatrix.postTranslate(-coloredBlurredBitmap.getWidth() / 2f,
                    -coloredBlurredBitmap.getHeight() / 2f);
            shadowMatrix.postTranslate(
                    (resultW / 2 + dimension),
                    (resultH / 2 + dimension / 2f));
            resultCav.drawBitmap(coloredBlurredBitmap, shadowMatrix, imgPaint);
        }
        // Alpha was lowered only for the shadow; restoring it keeps the main bitmap fully opaque.
        imgPaint.setAlpha(255);
        Matrix resultMatrix = new Matrix();
        resultMatrix.postTranslate(-blurredW / 2f, -blurredH / 2f);
        // Net shift is zero for even sizes; for width 101 it is -50.5+50 = -0.5 because of integer
        // division.
        resultMatrix.postTranslate(resultW / 2, resultH / 2);

        resultCav.drawBitmap(blurredBitmap, resultMatrix, imgPaint);

        return resultBitmap;
    }

    public synchronized Bitmap buildBlurredBitmap(Context context) {
        Bitmap smallBitmap = BitmapEffects.shrinkByPercent(sourceBitmap,
                shrinkPercent);
        final int w = smallBitmap.getWidth();
        final int h = smallBitmap.getHeight();
        int blurLevel = 0;
        if (blurPercent > 0) {
            // Maps percent to level: 100 gives 6, 50 gives 3, 10 gives round(0.6) = 1, 8 gives 0
            // and skips blurring; the 25 cap is reached only at 425 or more.
            int calc = Math.round(blurPercent / 100f
                    * 6f);
            blurLevel = calc < 0 ? 0 : calc;
            if(blurLevel > 25){
                blurLevel = 25;
            }
        }
        if (blurLevel > 0) {
            // The cache is keyed on level alone; the source is fixed per instance, though the
            // shrink still runs on every call.
            if (cachedBlurLevel == blurLevel && blurredBitmapCache != null) {
                return blurredBitmapCache;
            } else {
                Bitmap resultBitmap = Bitmap.createBitmap(w, h,
                        Bitmap.Config.ARGB_8888);
                Canvas resultCav = new Canvas(resultBitmap);
                Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                imgPaint.setFilterBitmap(true);
                imgPaint.setAntiAlias(true);

                Bitmap largeKernelShadow = BitmapFilters
                        .blur(smallBitmap, 256, blurLevel, context);

                resultCav.drawBitmap(largeKernelShadow, 0, 0, imgPaint);
                // SRC_IN keeps the sharp image's colors but scales them by the blurred layer's
                // alpha, so the soft edge comes from the blur.
                imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                resultCav.drawBitmap(smallBitmap, 0, 0, imgPaint);
                cachedBlurLevel = blurLevel;
                blurredBitmapCache = resultBitmap;
                return resultBitmap;
            }
        } else {
            // With no blur the freshly shrunk bitmap is returned without caching.
            return smallBitmap;
        }
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setColor(int color) {
        this.shadowColor = color;
    }

    public void setBlurPercent(int blurPercent) {
        this.blurPercent = blurPercent;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }
}
