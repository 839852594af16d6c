package res;

/** Ids of the app's menu resources, read by name from R. */
public final class MenuIds {
    private MenuIds() {}

    public static final int editorMenu = com.obletix.imagecombiner.R.menu.editorMenu;
    public static final int menu_sticker_eraser = com.obletix.imagecombiner.R.menu.menu_sticker_eraser;
    public static final int overflowMenu = com.obletix.imagecombiner.R.menu.overflowMenu;
    public static final int shareSaveMenu = com.obletix.imagecombiner.R.menu.shareSaveMenu;
    public static final int share_png = com.obletix.imagecombiner.R.menu.share_png;
}
