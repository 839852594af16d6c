/*
 * Holds one sticker's placement, scale, rotation, locks, opacity, mirror and outline settings
 * together with its bitmaps: a source bitmap, a horizontally flipped version made on first use,
 * and a cached render that is accepted only for the mirror and outline values it was made with.
 * The static comparator orders stickers for drawing, assignZOrder places a sticker above the rest,
 * and copyOf builds the copies that HistoryState stores.
 */
package app.blend;

import android.graphics.Bitmap;

import app.image.BitmapUtils;

import sticker.Dimensions;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Sticker data model for the blend editor.
 */
public class StickerData {

    public long timestamp;
    public float originX;
    public float originY;
    private Bitmap sourceBitmap;
    private Bitmap mirroredBitmap;
    public CachedBitmap cache;

    public Dimensions position;
    /**
     * BlendImageGenerator divides the decoded bitmap width by this to decide whether to double a
     * sticker's scale.
     */
    public float baseWidth;
    public float baseHeight;
    public float scaleX;
    public float scaleY;
    public float aspectRatio;
    public boolean flipped;

    public int zOrder;
    public float rotation;
    public float rawRotation;
    public boolean locked;
    public boolean sizeLocked;
    public boolean xLocked;
    public boolean yLocked;
    public boolean rotationSnap;
    public boolean mirrored;
    public int opacityPercent;
    public boolean centerSnap;
    public boolean uniformScale;
    /**
     * Percentage of half the bitmap's long side that BlendImageGenerator erases as a faded border;
     * 0 turns it off.
     */
    public int outlineWidth;

    public String filePath;   // path to the image file
    public String name;         // optional display name


    /**
     * Sorts by descending zOrder: stickers with 3 and 1 compare as 1 - 3 = -2, so the 3 comes
     * first.
     */
    public static Comparator ZORDER_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object a, Object b) {
            return compareZOrder((StickerData) a, (StickerData) b);
        }

        /** Higher zOrder = drawn on top = first in list. */
        public int compareZOrder(StickerData a, StickerData b) {
            return b.zOrder - a.zOrder;
        }
    };

    public StickerData() {
        this.timestamp = 0;
        this.originX = 0;
        this.originY = 0;
        this.sourceBitmap = null;
        this.mirroredBitmap = null;
        this.cache = new CachedBitmap();

        this.position = new Dimensions();
        this.baseWidth = -1;
        this.baseHeight = -1;
        this.scaleX = -1;
        this.scaleY = -1;
        this.aspectRatio = -1;
        this.flipped = false;

        this.zOrder = -1;
        this.rotation = 0;
        this.rawRotation = 0;
        this.locked = false;
        this.sizeLocked = false;
        this.xLocked = false;
        this.yLocked = false;
        this.rotationSnap = true;
        this.mirrored = false;
        this.opacityPercent = 100;
        this.centerSnap = false;
        this.uniformScale = true;
        this.outlineWidth = 0;

        this.filePath = null;
        this.name = null;
    }

    /**
     * The cache and mirroredBitmap are not copied, so the copy starts with an empty cache and shares
     * sourceBitmap.
     */
    public static StickerData copyOf(StickerData src) {
        StickerData copy = new StickerData();
        copy.timestamp = src.timestamp;
        copy.originX = src.originX;
        copy.originY = src.originY;
        // The source bitmap is shared, not duplicated, so releaseBitmaps on either sticker passes
        // that same bitmap to BitmapUtils.recycleBitmap.
        copy.sourceBitmap = src.sourceBitmap;

        copy.position = src.position.copy();
        copy.baseWidth = src.baseWidth;
        copy.baseHeight = src.baseHeight;
        copy.scaleX = src.scaleX;
        copy.scaleY = src.scaleY;
        copy.aspectRatio = src.aspectRatio;
        copy.flipped = src.flipped;

        copy.zOrder = src.zOrder;
        copy.rotation = src.rotation;
        copy.rawRotation = src.rawRotation;
        copy.locked = src.locked;
        copy.sizeLocked = src.sizeLocked;
        copy.xLocked = src.xLocked;
        copy.yLocked = src.yLocked;
        copy.rotationSnap = src.rotationSnap;
        copy.mirrored = src.mirrored;
        copy.opacityPercent = src.opacityPercent;
        copy.centerSnap = src.centerSnap;
        copy.uniformScale = src.uniformScale;
        copy.outlineWidth = src.outlineWidth;
        copy.filePath = src.filePath;
        copy.name = src.name;

        return copy;
    }

    /**
     * Releases all internal bitmap references (source, scaled, cache).
     */
    public void releaseBitmaps() {
        // Each field is nulled after being released, so getValidCache returns null afterwards.
        BitmapUtils.recycleBitmap(mirroredBitmap);
        mirroredBitmap = null;
        BitmapUtils.recycleBitmap(sourceBitmap);
        sourceBitmap = null;
        BitmapUtils.recycleBitmap(cache.bitmap);
        cache.bitmap = null;
    }

    public int getAlpha() {
        int value = 255;
        // Maps 0-100 percent to 0-255 with rounding: 50 gives round(127.5) = 128; values outside
        // 0-100 are not clamped.
        value = Math.round(opacityPercent / 100f * 255f);

        return value;
    }

    public Bitmap getRenderBitmap() {
        Bitmap bitmap;

        if (mirrored) {
            // The flipped copy is made once and reused while mirrored stays set; it is only
            // rebuilt after releaseBitmaps clears it.
            if (mirroredBitmap == null) {
                mirroredBitmap = BitmapUtils.flipHorizontal(sourceBitmap);
            }
            bitmap = mirroredBitmap;

        } else {
            bitmap = sourceBitmap;
        }

        return bitmap;
    }

    /**
     * The cache is valid only while the mirror flag and the outline width match the values it
     * was made with.
     */
    public Bitmap getValidCache() {
        if (cache.bitmap != null) {
            if (cache.mirrored == mirrored) {
                if (cache.outlineWidth == outlineWidth) {
                    return cache.bitmap;
                }
            }
        }

        return null;
    }

    public String getDisplayName() {
        if (name != null) {
            return name;
        } else {
            return filePath;
        }
    }

    /**
     * Sets this sticker one above the highest zOrder among the non-null entries, or 0 if none is 0
     * or higher. Example: zOrders 2, 5 and -1 give 6.
     */
    public void assignZOrder(ArrayList stickers) {
        int newZOrder = 0;
        for (int i = 0; i < stickers.size(); i++) {

            StickerData sticker = (StickerData) stickers.get(i);
            if (sticker != null) {
                if (newZOrder <= sticker.zOrder) {
                    newZOrder = sticker.zOrder + 1;
                }
            }
        }
        this.zOrder = newZOrder;
    }

    /**
     * Stores the current mirror flag and outline width with the new bitmap so getValidCache
     * accepts it until either changes; the previous cached bitmap is released only after the swap.
     */
    public void setCachedResult(Bitmap bitmap) {
        Bitmap oldBitmap = cache.bitmap;

        cache.bitmap = bitmap;
        cache.mirrored = mirrored;
        cache.outlineWidth = outlineWidth;

        BitmapUtils.recycleBitmap(oldBitmap);
    }

    public void setUniformScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    /**
     * Only the reference is stored; an existing flipped copy and cached render are kept as they
     * are.
     */
    public void setSourceBitmap(Bitmap colorFgBitmap) {
        this.sourceBitmap = colorFgBitmap;
    }
}
