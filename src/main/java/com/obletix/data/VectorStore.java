package com.obletix.data;

import androidx.annotation.Keep;

/**
 * A stored x, y pair. Kept from shrinking so field names stay stable in the stored JSON.
 */
@Keep
public class VectorStore {
    public float x;
    public float y;

    public VectorStore(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
