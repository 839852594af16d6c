package res;

/** Ids of the app's xml resources, read by name from R. */
public final class PreferenceRes {
    private PreferenceRes() {}

    public static final int filename_preferences = com.obletix.imagecombiner.R.xml.filename_preferences;
    public static final int remote_config_defaults = com.obletix.imagecombiner.R.xml.remote_config_defaults;
    public static final int settings_preferences = com.obletix.imagecombiner.R.xml.settings_preferences;
}
