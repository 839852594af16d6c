/*
 * Holds one view resource id, set once in the static initializer.
 */
package app.resources;

public abstract class ViewIds {

    public static final int viewId;

    static {
        viewId = 2131362698;
    }
}
