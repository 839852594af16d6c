package app.blend;

import android.graphics.Bitmap;

/**
 * A cached rendered bitmap together with the sticker settings it was rendered with.
 */
public class CachedBitmap {

    public Bitmap bitmap;
    /** Outline width of the sticker when this cache was created. */
    public int version;
    /** Whether the sticker was smoothed when this cache was created. */
    public boolean flagged;

    /**
     * A null bitmap means there is no cache, so the version and flag values are ignored until a
     * bitmap is stored.
     */
    public CachedBitmap() {
        this.bitmap = null;
        this.version = 0;
        this.flagged = false;
    }
}
