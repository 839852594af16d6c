/*
 * Holds one drawable resource id, set once in the static initializer.
 */
package app.resources;

public abstract class DrawableIds {

    public static final int iconId;

    static {
        iconId = 2131231198;
    }
}
