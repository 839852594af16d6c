package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The output names under each name convention, with the counter going up as names are taken.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    private void setConvention(String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Preferences.nameConvention, value).commit();
    }

    @Test
    public void numberedNamesSkipTakenOnesAndCountOn() throws Exception {
        setConvention("1");
        File folder = new File(context.getCacheDir(), "out");
        folder.mkdirs();
        assertEquals("IMG_0001.jpg", FileUtils.createOutputName(context, folder, Constants.SaveMode.SAVE, false));

        assertTrue(new File(folder, "IMG_0001.png").createNewFile());
        assertTrue(new File(folder, "IMG_0002.png").createNewFile());
        assertEquals("IMG_0003.png", FileUtils.createOutputName(context, folder, Constants.SaveMode.SAVE, true));
        assertEquals(4, Preferences.getSaveCounter(context));
        // The share copies keep a counter of their own.
        File shareFolder = new File(context.getCacheDir(), "shared-out");
        shareFolder.mkdirs();
        assertEquals("IMG_0001.png", FileUtils.createOutputName(context, shareFolder, Constants.SaveMode.SHARE, true));
    }

    @Test
    public void timestampAndRandomNamesUseThePrefix() {
        Preferences.setFilePrefix(context, "trip");
        setConvention("0");
        assertTrue(FileUtils.createOutputName(context, context.getCacheDir(), Constants.SaveMode.SAVE, false)
                .matches("trip_\\d{14}\\.jpg"));
        setConvention("2");
        assertTrue(FileUtils.createOutputName(context, context.getCacheDir(), Constants.SaveMode.SAVE, true)
                .matches("trip_[A-Za-z0-9]{16}\\.png"));
    }
}
