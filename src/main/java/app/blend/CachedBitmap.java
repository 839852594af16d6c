package app.blend;

import android.graphics.Bitmap;

/**
 * A cached rendered bitmap together with the sticker settings it was rendered with.
 */
public class CachedBitmap {

    public Bitmap bitmap;
    /** Outline width of the sticker when this cache was created. */
    public int outlineWidth;
    /** Whether the sticker was mirrored when this cache was created. */
    public boolean mirrored;

    /**
     * A null bitmap means there is no cache, so the outline width and flag values are ignored until a
     * bitmap is stored.
     */
    public CachedBitmap() {
        this.bitmap = null;
        this.outlineWidth = 0;
        this.mirrored = false;
    }
}
