/*
 * Robolectric tests of FileUtils.createOutputName under the numbered, timestamp and random name
 * conventions, and of HelpNavigator.getFileName over a shadowed content resolver. The
 * setConvention helper writes the preference before each naming call. The numbered test creates
 * files so that names are taken, and the query test registers a hand-made cursor for each Uri.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;

import java.io.File;

import media.HelpNavigator;

/**
 * The output names under each name convention, with the counter going up as names are taken, and
 * the file name read from a media query.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    private void setConvention(String value) {
        // commit writes synchronously, so the value is in place when createOutputName reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Preferences.nameConvention, value).commit();
    }

    @Test
    public void numberedNamesSkipTakenOnesAndCountOn() throws Exception {
        setConvention("1");
        File folder = new File(context.getCacheDir(), "out");
        folder.mkdirs();
        // In an empty folder the count starts at 1; false gives a .jpg name, and true gives a .png
        // one below.
        assertEquals("IMG_0001.jpg", FileUtils.createOutputName(context, folder, Constants.SaveMode.SAVE, false));

        assertTrue(new File(folder, "IMG_0001.png").createNewFile());
        assertTrue(new File(folder, "IMG_0002.png").createNewFile());
        // With 0001 and 0002 taken, 0003 is returned and the stored counter moves on to 4.
        assertEquals("IMG_0003.png", FileUtils.createOutputName(context, folder, Constants.SaveMode.SAVE, true));
        assertEquals(4, Preferences.getSaveCounter(context));
        // The share copies keep a counter of their own.
        File shareFolder = new File(context.getCacheDir(), "shared-out");
        shareFolder.mkdirs();
        // A new folder in share mode starts at 0001 although the save counter is 4.
        assertEquals("IMG_0001.png", FileUtils.createOutputName(context, shareFolder, Constants.SaveMode.SHARE, true));
    }

    @Test
    public void timestampAndRandomNamesUseThePrefix() {
        Preferences.setFilePrefix(context, "trip");
        setConvention("0");
        // The timestamp name is the prefix, an underscore, 14 digits and the extension.
        assertTrue(FileUtils.createOutputName(context, context.getCacheDir(), Constants.SaveMode.SAVE, false)
                .matches("trip_\\d{14}\\.jpg"));
        setConvention("2");
        assertTrue(FileUtils.createOutputName(context, context.getCacheDir(), Constants.SaveMode.SAVE, true)
                .matches("trip_[A-Za-z0-9]{16}\\.png"));
    }

    @Test
    public void fileNameOfAQueryWithNoRowOrNoPathIsNull() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // There are two cursors: one with no row, and one whose row holds a null path. Each gets
        // its own Uri.
        for (boolean hasRow : new boolean[]{false, true}) {
            Uri uri = Uri.parse("content://app.media.test/" + hasRow);
            shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
                // Column 0 is returned for any column name.
                @Override public int getColumnIndexOrThrow(String column) { return 0; }
                @Override public boolean moveToFirst() { return hasRow; }
                @Override public String getString(int column) { return null; }
            });
            assertNull(HelpNavigator.getFileName(uri, activity));
        }
    }
}
