package res;

/** Ids of the app's array resources, read by name from R. */
public final class ArrayRes {
    private ArrayRes() {}

    public static final int language_ids = com.obletix.imagecombiner.R.array.language_ids;
    public static final int language_names = com.obletix.imagecombiner.R.array.language_names;
    public static final int pixabay_categories = com.obletix.imagecombiner.R.array.pixabay_categories;
}
