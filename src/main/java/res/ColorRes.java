/*
 * Holds one static int for each colour resource, copied from the field of the same name in the
 * generated R.color class when ColorRes is initialised. Code can then refer to colour ids through
 * ColorRes. The fields are kept in ASCII order of name, which makes a new entry easy to place and
 * a duplicate easy to spot.
 */
package res;

/** Ids of the app's colour resources, read by name from R. */
public final class ColorRes {
    /**
     * Private and empty, so ColorRes cannot be instantiated; it only carries static ids.
     */
    private ColorRes() {}

    /**
     * Each value is an id assigned by the resource build, not a colour; it must be resolved
     * through the app's Resources, for example with getColor, to get the ARGB value.
     */
    public static final int accent = com.obletix.imagecombiner.R.color.accent;
    /**
     * Renaming or deleting a colour resource removes its R.color field, so the matching line here
     * stops compiling and has to change with it.
     */
    public static final int chessBoardPair1Dark = com.obletix.imagecombiner.R.color.chessBoardPair1Dark;
    public static final int chessBoardPair1Light = com.obletix.imagecombiner.R.color.chessBoardPair1Light;
    public static final int chessBoardPair2Dark = com.obletix.imagecombiner.R.color.chessBoardPair2Dark;
    public static final int chessBoardPair2Light = com.obletix.imagecombiner.R.color.chessBoardPair2Light;
    public static final int chessBoardPair3Dark = com.obletix.imagecombiner.R.color.chessBoardPair3Dark;
    public static final int chessBoardPair3Light = com.obletix.imagecombiner.R.color.chessBoardPair3Light;
    public static final int chessBoardPair4Dark = com.obletix.imagecombiner.R.color.chessBoardPair4Dark;
    public static final int chessBoardPair4Light = com.obletix.imagecombiner.R.color.chessBoardPair4Light;
    /**
     * The ints carry no resource type, so the compiler will not catch a ColorRes id passed where
     * another kind of id is expected.
     */
    public static final int chessBoardSolid5 = com.obletix.imagecombiner.R.color.chessBoardSolid5;
    public static final int chessBoardSolid6 = com.obletix.imagecombiner.R.color.chessBoardSolid6;
    public static final int chessBoardSolid7 = com.obletix.imagecombiner.R.color.chessBoardSolid7;
    public static final int chessBoardSolid8 = com.obletix.imagecombiner.R.color.chessBoardSolid8;
    public static final int chessBoardSolid9 = com.obletix.imagecombiner.R.color.chessBoardSolid9;
    public static final int collage_text = com.obletix.imagecombiner.R.color.collage_text;
    public static final int cropColor = com.obletix.imagecombiner.R.color.cropColor;
    public static final int cropMenuIconColor = com.obletix.imagecombiner.R.color.cropMenuIconColor;
    public static final int empty_cell = com.obletix.imagecombiner.R.color.empty_cell;
    public static final int eraserCursor = com.obletix.imagecombiner.R.color.eraserCursor;
    public static final int eraserCursorAlternate = com.obletix.imagecombiner.R.color.eraserCursorAlternate;
    /**
     * Same name as DrawableRes.lifetimePrimary, but this one reads R.color, so the two hold ids of
     * different resources; qualify the name with its class wherever both are imported.
     */
    public static final int lifetimePrimary = com.obletix.imagecombiner.R.color.lifetimePrimary;
    public static final int lifetimeSecondary = com.obletix.imagecombiner.R.color.lifetimeSecondary;
    public static final int primaryColor = com.obletix.imagecombiner.R.color.primaryColor;
    public static final int ratioSelected = com.obletix.imagecombiner.R.color.ratioSelected;
    public static final int ratioUnselected = com.obletix.imagecombiner.R.color.ratioUnselected;
    public static final int screenBackground = com.obletix.imagecombiner.R.color.screenBackground;
    public static final int secondary = com.obletix.imagecombiner.R.color.secondary;
    public static final int stickerBorder = com.obletix.imagecombiner.R.color.stickerBorder;
    public static final int stickerFlipped = com.obletix.imagecombiner.R.color.stickerFlipped;
    public static final int stickerSelected = com.obletix.imagecombiner.R.color.stickerSelected;
    public static final int subscriptionPrimary = com.obletix.imagecombiner.R.color.subscriptionPrimary;
    public static final int subscriptionSecondary = com.obletix.imagecombiner.R.color.subscriptionSecondary;
    public static final int thumbnailPlaceholder = com.obletix.imagecombiner.R.color.thumbnailPlaceholder;
}
