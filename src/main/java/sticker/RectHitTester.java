/*
 * Checks whether a point lies in a RectF, counting points exactly on an edge as inside.
 */
package sticker;

import android.graphics.RectF;

public abstract class RectHitTester {

    public static boolean contains(RectF rect, float x, float y) {
        boolean inX = rect.left <= x && rect.right >= x;
        boolean inY = rect.top <= y && rect.bottom >= y;
        return inX && inY;
    }
}
