package eraser;

import android.graphics.Bitmap;
import android.graphics.Path;

/**
 * One step of the eraser's undo list: either a whole bitmap, or a path erased with a stroke width
 * and an edge softness.
 */
public class StrokeAction {
    public Bitmap bitmap;
    public Path path;
    public float width;
    public int blurPercent;
}
