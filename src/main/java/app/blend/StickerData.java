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
    private Bitmap scaledBitmap;
    public CachedBitmap cache;

    public Dimensions position;
    public float baseWidth;
    public float baseHeight;
    public float scaleX;
    public float scaleY;
    public float extraScale;
    public boolean flipped;

    public int zOrder;
    public float rotation;
    public float skew;
    public boolean locked;
    public boolean selected;
    public boolean mirrored;
    public boolean grouped;
    public boolean visible;
    public boolean smoothed;
    public int opacityPercent;
    public boolean editable;
    public boolean interactive;
    public int outlineWidth;

    public String filePath;   // path to the image file
    public String name;         // optional display name


    /**
     * Subtraction is fine for zOrder values in normal ranges, but extreme ints could overflow.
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
        this.scaledBitmap = null;
        this.cache = new CachedBitmap();

        this.position = new Dimensions();
        this.baseWidth = -1;
        this.baseHeight = -1;
        this.scaleX = -1;
        this.scaleY = -1;
        this.extraScale = -1;
        this.flipped = false;

        this.zOrder = -1;
        this.rotation = 0;
        this.skew = 0;
        this.locked = false;
        this.selected = false;
        this.mirrored = false;
        this.grouped = false;
        this.visible = true;
        this.smoothed = false;
        this.opacityPercent = 100;
        this.editable = false;
        this.interactive = true;
        this.outlineWidth = 0;

        this.filePath = null;
        this.name = null;
    }

    /**
     * The cache and scaledBitmap are not copied, so the copy starts with an empty cache and shares
     * sourceBitmap.
     */
    public static StickerData copyOf(StickerData src) {
        StickerData copy = new StickerData();
        copy.timestamp = src.timestamp;
        copy.originX = src.originX;
        copy.originY = src.originY;
        copy.sourceBitmap = src.sourceBitmap;

        copy.position = src.position.copy();
        copy.baseWidth = src.baseWidth;
        copy.baseHeight = src.baseHeight;
        copy.scaleX = src.scaleX;
        copy.scaleY = src.scaleY;
        copy.extraScale = src.extraScale;
        copy.flipped = src.flipped;

        copy.zOrder = src.zOrder;
        copy.rotation = src.rotation;
        copy.skew = src.skew;
        copy.locked = src.locked;
        copy.selected = src.selected;
        copy.locked = src.locked;
        copy.mirrored = src.mirrored;
        copy.grouped = src.grouped;
        copy.visible = src.visible;
        copy.smoothed = src.smoothed;
        copy.opacityPercent = src.opacityPercent;
        copy.editable = src.editable;
        copy.interactive = src.interactive;
        copy.outlineWidth = src.outlineWidth;
        copy.filePath = src.filePath;
        copy.name = src.name;

        return copy;
    }

    /**
     * Releases all internal bitmap references (source, scaled, cache).
     */
    public void releaseBitmaps() {
        BitmapUtils.recycleBitmap(scaledBitmap);
        scaledBitmap = null;
        BitmapUtils.recycleBitmap(sourceBitmap);
        sourceBitmap = null;
        BitmapUtils.recycleBitmap(cache.bitmap);
        cache.bitmap = null;
    }

    public int getAlpha() {
        int value = 255;
        // Maps a 0–100 percent to 0–255; e.g. 50 gives round(127.5) = 128.
        value = Math.round(opacityPercent / 100f * 255f);

        return value;
    }

    public Bitmap getRenderBitmap() {
        Bitmap bitmap;

        if (smoothed) {
            // The flipped bitmap is built lazily once and reused until releaseBitmaps.
            if (scaledBitmap == null) {
                scaledBitmap = BitmapUtils.flipHorizontal(sourceBitmap);
            }
            bitmap = scaledBitmap;

        } else {
            bitmap = sourceBitmap;
        }

        return bitmap;
    }

    /**
     * The cache is valid only while the smoothing flag and the outline width match the values it
     * was made with.
     */
    public Bitmap getValidCache() {
        if (cache.bitmap != null) {
            if (cache.flagged == smoothed) {
                if (cache.version == outlineWidth) {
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
     * Sets zOrder to one above the largest in the list, at least 0; null entries are skipped.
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
     * The old bitmap is recycled only after it has been replaced, so the cache never points to a
     * recycled bitmap.
     */
    public void setCachedResult(Bitmap bitmap) {
        Bitmap oldBitmap = cache.bitmap;

        cache.bitmap = bitmap;
        cache.flagged = smoothed;
        cache.version = outlineWidth;

        BitmapUtils.recycleBitmap(oldBitmap);
    }

    public void setUniformScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    public void setSourceBitmap(Bitmap colorFgBitmap) {
        this.sourceBitmap = colorFgBitmap;
    }
}
