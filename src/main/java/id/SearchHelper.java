package id;

import android.app.Activity;

import java.io.File;

import app.colorpicker.DownloadTask;
import jd.PixabayImage;
import res.ArrayRes;
import sticker.SelectionListener;
import storage.StoragePaths;

/**
 * Where a picked search image is downloaded to, and the category names of the menu.
 */
public abstract class SearchHelper {

    public static DownloadTask createDownloadTask(Activity activity, PixabayImage image, SelectionListener listener) {
        File folder = new File(StoragePaths.getCachePath(activity));
        String fileName = "pixabay_" + image.getId() + ".jpg";
        return new DownloadTask(listener, folder, fileName, image.getImageUrl(), false);
    }

    /**
     * Entry 0 is all categories.
     */
    public static String[] getCategories(Activity activity) {
        return activity.getResources().getStringArray(ArrayRes.pixabay_categories);
    }
}
