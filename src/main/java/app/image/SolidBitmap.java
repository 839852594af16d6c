/*
 * Creates a bitmap filled with a single color, whose longer side is size and whose shorter side
 * follows from aspectRatio.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public abstract class SolidBitmap {
    public static Bitmap createSolidBitmap(float size, float aspectRatio, int color){
        float width;
        float height;
        if (aspectRatio > 1.0f){
            width = size / aspectRatio;
            height = size;
        } else {
            width = size;
            height = size * aspectRatio;
        }
        // The rounded height is passed as the bitmap's width and the width as its height, so size
        // 100 with ratio 2 gives a bitmap 100 wide and 50 tall.
        Bitmap bitmap = Bitmap.createBitmap(Math.round(height), Math.round(width), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        return bitmap;
    }
}
