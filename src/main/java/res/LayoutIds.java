/*
 * Holds one static int for each layout resource, copied from the field of the same name in
 * R.layout when LayoutIds is initialised. These are the ids that Activity.setContentView and
 * LayoutInflater.inflate take. The fields are sorted in ASCII order, so every camelCase name
 * starting with a prefix comes before the snake_case names with that prefix.
 */
package res;

/** Ids of the app's layout resources, read by name from R. */
public final class LayoutIds {
    /**
     * Private and empty, so LayoutIds cannot be instantiated.
     */
    private LayoutIds() {}

    /**
     * An id here only names the layout; the view tree is built each time it is inflated, so two
     * inflations of one id give two separate trees.
     */
    public static final int activityCombineEditor = com.obletix.imagecombiner.R.layout.activityCombineEditor;
    public static final int activityIcSubPromo = com.obletix.imagecombiner.R.layout.activityIcSubPromo;
    public static final int activityIcSubPromoTest = com.obletix.imagecombiner.R.layout.activityIcSubPromoTest;
    public static final int activityInterstitialLaunch = com.obletix.imagecombiner.R.layout.activityInterstitialLaunch;
    public static final int activityMain = com.obletix.imagecombiner.R.layout.activityMain;
    public static final int activityPixabaySearch = com.obletix.imagecombiner.R.layout.activityPixabaySearch;
    public static final int activityShareSave = com.obletix.imagecombiner.R.layout.activityShareSave;
    public static final int activityShareToCollage = com.obletix.imagecombiner.R.layout.activityShareToCollage;
    public static final int activityShareToEraser = com.obletix.imagecombiner.R.layout.activityShareToEraser;
    /**
     * Names keep their resource spelling, camelCase or snake_case, because each field name must
     * match the R.layout field exactly for the copy to compile.
     */
    public static final int activity_blend_image = com.obletix.imagecombiner.R.layout.activity_blend_image;
    public static final int activity_collage = com.obletix.imagecombiner.R.layout.activity_collage;
    public static final int activity_combine_image = com.obletix.imagecombiner.R.layout.activity_combine_image;
    public static final int activity_consent_data = com.obletix.imagecombiner.R.layout.activity_consent_data;
    public static final int activity_ic_promo = com.obletix.imagecombiner.R.layout.activity_ic_promo;
    public static final int activity_shadow = com.obletix.imagecombiner.R.layout.activity_shadow;
    public static final int activity_share_save_png = com.obletix.imagecombiner.R.layout.activity_share_save_png;
    public static final int activity_sticker_eraser = com.obletix.imagecombiner.R.layout.activity_sticker_eraser;
    /**
     * Layout ids are plain ints like the colour and drawable ids, so passing one to a colour or
     * drawable lookup is not caught by the compiler.
     */
    public static final int choiceSheet = com.obletix.imagecombiner.R.layout.choiceSheet;
    public static final int collageThumbnailItem = com.obletix.imagecombiner.R.layout.collageThumbnailItem;
    public static final int colorDialog = com.obletix.imagecombiner.R.layout.colorDialog;
    public static final int colorRatioDialog = com.obletix.imagecombiner.R.layout.colorRatioDialog;
    public static final int create_layer_dialog = com.obletix.imagecombiner.R.layout.create_layer_dialog;
    public static final int dialogFileName = com.obletix.imagecombiner.R.layout.dialogFileName;
    public static final int dialog_file_prefix = com.obletix.imagecombiner.R.layout.dialog_file_prefix;
    public static final int dialog_line_picker = com.obletix.imagecombiner.R.layout.dialog_line_picker;
    public static final int fragment_color_picker = com.obletix.imagecombiner.R.layout.fragment_color_picker;
    public static final int fragment_line_size = com.obletix.imagecombiner.R.layout.fragment_line_size;
    public static final int optionalChoiceSheet = com.obletix.imagecombiner.R.layout.optionalChoiceSheet;
    public static final int pickerSheet = com.obletix.imagecombiner.R.layout.pickerSheet;
    public static final int pixabayItem = com.obletix.imagecombiner.R.layout.pixabayItem;
    public static final int promoDialog = com.obletix.imagecombiner.R.layout.promoDialog;
    /**
     * A new layout needs its own line here, placed in ASCII order, before code can refer to it
     * through LayoutIds.
     */
    public static final int shareLayout = com.obletix.imagecombiner.R.layout.shareLayout;
}
