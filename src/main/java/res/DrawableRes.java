/*
 * Holds one static int for each drawable resource, copied from the field of the same name in
 * R.drawable when DrawableRes is initialised. The fields are kept in ASCII order of name. Several
 * names repeat names in ColorRes, but each class reads its own R section, so equal names do not
 * mean equal ids.
 */
package res;

/** Ids of the app's drawable resources, read by name from R. */
public final class DrawableRes {
    /**
     * Private and empty, so DrawableRes cannot be instantiated.
     */
    private DrawableRes() {}

    /**
     * Each value is an id to pass to a drawable lookup or an image view setter, not a Drawable
     * object.
     */
    public static final int bannerPlaceholder = com.obletix.imagecombiner.R.drawable.bannerPlaceholder;
    public static final int corner_flip = com.obletix.imagecombiner.R.drawable.corner_flip;
    public static final int corner_move = com.obletix.imagecombiner.R.drawable.corner_move;
    public static final int corner_rotate = com.obletix.imagecombiner.R.drawable.corner_rotate;
    public static final int corner_sticker = com.obletix.imagecombiner.R.drawable.corner_sticker;
    public static final int delete_icon = com.obletix.imagecombiner.R.drawable.delete_icon;
    public static final int imagePlaceholder = com.obletix.imagecombiner.R.drawable.imagePlaceholder;
    /**
     * Read from R.drawable, unlike ColorRes.lifetimePrimary, which reads R.color; mixing them up
     * still compiles because both are plain ints.
     */
    public static final int lifetimePrimary = com.obletix.imagecombiner.R.drawable.lifetimePrimary;
    public static final int lifetimeSecondary = com.obletix.imagecombiner.R.drawable.lifetimeSecondary;
    public static final int placeholder_image = com.obletix.imagecombiner.R.drawable.placeholder_image;
    public static final int roundedRectBackground = com.obletix.imagecombiner.R.drawable.roundedRectBackground;
    public static final int stickerTab0Default = com.obletix.imagecombiner.R.drawable.stickerTab0Default;
    public static final int stickerTab0Selected = com.obletix.imagecombiner.R.drawable.stickerTab0Selected;
    public static final int stickerTab1Default = com.obletix.imagecombiner.R.drawable.stickerTab1Default;
    public static final int stickerTab1Selected = com.obletix.imagecombiner.R.drawable.stickerTab1Selected;
    public static final int stickerTab2Default = com.obletix.imagecombiner.R.drawable.stickerTab2Default;
    public static final int stickerTab2Selected = com.obletix.imagecombiner.R.drawable.stickerTab2Selected;
    public static final int stickerTab3Default = com.obletix.imagecombiner.R.drawable.stickerTab3Default;
    public static final int stickerTab3Selected = com.obletix.imagecombiner.R.drawable.stickerTab3Selected;
    public static final int stickerTab5Default = com.obletix.imagecombiner.R.drawable.stickerTab5Default;
    public static final int stickerTab5Selected = com.obletix.imagecombiner.R.drawable.stickerTab5Selected;
    public static final int stickerTab6Default = com.obletix.imagecombiner.R.drawable.stickerTab6Default;
    public static final int stickerTab6Selected = com.obletix.imagecombiner.R.drawable.stickerTab6Selected;
    /**
     * The same split applies here: ColorRes.subscriptionPrimary is a different resource.
     */
    public static final int subscriptionPrimary = com.obletix.imagecombiner.R.drawable.subscriptionPrimary;
    public static final int subscriptionSecondary = com.obletix.imagecombiner.R.drawable.subscriptionSecondary;
    public static final int thumbnailBackground = com.obletix.imagecombiner.R.drawable.thumbnailBackground;
    /**
     * A drawable whose resource is renamed or removed makes its line here fail to compile, so
     * edits to the resources must be matched in this list.
     */
    public static final int thumbnailSelectedBackground = com.obletix.imagecombiner.R.drawable.thumbnailSelectedBackground;
}
