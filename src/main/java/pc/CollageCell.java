package pc;

import android.graphics.Bitmap;

import sticker.Dimensions;

/**
 * Represents a collage pic
 */
public class CollageCell {
    /**
     * The pic for the collage, if it's not null
     */
    public Bitmap bitmap = null;

    /**
     * Transformations for the pic.
     */
    public Dimensions resetCenter = new Dimensions();
    /**
     * A scale of 1 and a rotation of 0 leave the pic untransformed, so a fresh cell starts
     * unchanged.
     */
    public float scale = 1f;
    public float rotation = 0f;
    public Dimensions center = new Dimensions();
    public boolean refitPending = false;
}
