/*
 * Holds three resource ids; FloatingActionMenu uses the first two as its default menu and item
 * resources.
 */
package app.resources;

public abstract class ResourceIds {

    public static final int defaultMenuId;

    public static final int defaultItemId;

    public static final int thirdId;

    static {
        defaultMenuId = 2131166045;
        defaultItemId = 2131166046;
        thirdId = 2131166058;
    }
}
