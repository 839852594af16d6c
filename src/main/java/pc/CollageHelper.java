package pc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseArray;

import app.media.Preferences;

import com.obletix.collage.ui.CollageActivity;

import ads.AdAvailability;

/**
 * Helper methods for the collage feature.
 */
public abstract class CollageHelper {
    // One day, specify in milliseconds
    private static final long oneday = 86400000;

    /**
     * Static flag shared by every caller; nothing shown here changes it from true.
     */
    private static boolean enabled = true;

    /**
     * Returns whether the prompt should be shown: only if enabled and more than one day has passed since the last one
     */
    public static boolean shouldShowPrompt(Context context) {
        // Ad availability is checked first, so no prompt is shown without it, whatever the flag or
        // the stored time.
        if (!AdAvailability.isAvailable(context))
            return false;


        if (!enabled)
            return false;

        long time = Preferences.getLastPromptTime(context);
        long currentTime = System.currentTimeMillis();

        // Strictly more than one day must have elapsed; at exactly 86400000 ms the prompt is still
        // held back.
        if (currentTime - time > oneday)
            return true;

        return false;
    }

    /**
     * Starts the collage activity, passing the picture uri if one is given.
     *
     * @param activity      Caller activity
     * @param uri           Uri of pic to be loaded
     */
    public static void startCollageActivity(Activity activity, Uri uri, boolean flag) {
        // The flag argument is not read.
        Intent collageIntent = new Intent(activity, CollageActivity.class);
        if (uri != null) {
            collageIntent.putExtra("EXTRA_URI", uri);
            // The read grant lets the collage activity open the uri even when it comes from
            // another app's content provider.
            collageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivity(collageIntent);
    }

    /**
     * Recycles the bitmaps of the cells after a delay, on a background thread
     */
    public static void recycleBitmapsAfterDelay(final SparseArray cells, final long delayMillis, final int count) {
        // Runs on its own thread so the sleep does not block the caller; the delay lets views stop
        // drawing the bitmaps before they are recycled.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt cuts the wait short and recycling proceeds at once.
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Only keys 0 to count-1 are visited; cells at other keys are left alone and
                // missing keys are skipped.
                for (int i = 0; i < count; i++) {
                    CollageCell cell = (CollageCell) cells.get(i);
                    if (cell != null) {
                        Bitmap bitmap = cell.bitmap;
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        });
        thread.start();


    }

    /**
     * Saves the current time to preferences as the time of the last prompt
     */
    public static void recordPromptTime(Context context) {
        long currentTime = System.currentTimeMillis();
        Preferences.setLastPromptTime(context, currentTime);
    }

}
