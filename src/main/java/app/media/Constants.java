package app.media;

import android.app.Activity;

/**
 * Shared constants and the gallery entry point.
 */
public abstract class Constants {

    /**
     * What an output name is for: a saved file or a copy to share. Each keeps its own counter.
     */
    public enum SaveMode {SAVE, SHARE}

    /**
     * Opens the system image picker; the result arrives in onActivityResult with requestCode.
     */
    public static void openGallery(Activity activity, int requestCode, boolean multiSelect) {
        activity.startActivityForResult(MediaUtils.createPickIntent(activity, 0, multiSelect), requestCode);
    }
}
