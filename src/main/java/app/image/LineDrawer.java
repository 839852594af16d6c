/*
 * Draws a straight segment between two points on a canvas by drawing a two-point Path with the
 * given paint.
 */
package app.image;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public abstract class LineDrawer {

    public static void drawLine(Canvas canvas, float startX, float startY, float stopX, float stopY, Paint paint) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(stopX, stopY);
        canvas.drawPath(path, paint);
    }
}
