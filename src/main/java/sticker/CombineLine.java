/*
 * Mutable line settings: size, default zero, and ARGB color, default opaque black.
 */
package sticker;

public class CombineLine {

    public int size = 0;
    public int color = 0xFF000000;
}
