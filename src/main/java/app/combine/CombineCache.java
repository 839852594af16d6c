/*
 * Keeps the list of images to combine in a static in-memory list and mirrors it to three XML
 * Properties files in the data directory: file paths, size levels and rotations, all keyed by each
 * item's list index. setCombineList replaces the list and writes all three files. getCombineList
 * reads them back on first use, joins the entries by key, drops items that cannot be restored and
 * returns a sorted copy. Both the memory list and the saved data expire after five minutes unless
 * the keep-cache preference is on. The public accessors are synchronized on the class, so loading
 * and saving never interleave through them.
 */
package app.combine;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.media.FileNameUtils;
import app.media.FileUtils;
import app.media.Preferences;

import storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

public abstract class CombineCache {

    /**
     * Null until the first set or read; nothing sets it back to null later, so loadCache runs at
     * most once per process.
     */
    private static ArrayList combineList = null;
    public static boolean sortedAscending;
    /**
     * Time of the last load or set, in milliseconds. Emptying on expiry does not update it, so
     * once expired, every later read returns an empty list until setCombineList runs.
     */
    private static long lastUpdated = 0;

    public static synchronized void setCombineList(Context context, ArrayList newCombineList) {
        Log.i("CombineHelperL", "setCombineArray");

        // A fresh list is filled from the argument, so later changes to the caller's list do not
        // reach the cache; null or empty input stores an empty list and writes empty files.
        combineList = new ArrayList();
        if (newCombineList != null && newCombineList.size()>0) {
            combineList.addAll(newCombineList);
        }
        // saveAll reads combineList, so it has to run after the assignment above; the timestamp is
        // taken after saving, so time spent writing does not count toward expiry.
        saveAll(context);
        lastUpdated = System.currentTimeMillis();
    }

    /**
     * Returns a copy, so callers cannot change the cached list. When the list was never loaded it
     * is read from disk. When it is older than five minutes it is emptied rather than reloaded,
     * unless keeping the cache is on.
     */
    public static synchronized ArrayList getCombineList(Context context) {
        Log.i("CombineHelperL", "getCombineArray");

        if (combineList == null) {
            loadCache(context);
            // The timer starts at load time, not at the file's age, which deleteStaleCache has
            // already checked.
            lastUpdated = System.currentTimeMillis();
        } else {
            long currentTime = System.currentTimeMillis();
            // the in-memory list expires 5 minutes after it was last set, unless flag is set
            if (currentTime - lastUpdated> 300000L && !Preferences.isCacheKept(context)) {
                combineList = new ArrayList();
            }
        }

        ArrayList retCombineList = new ArrayList();
        if (combineList.size() > 0) {
            retCombineList.addAll(combineList);
        }

        return retCombineList;
    }

    /**
     * Returns true when the data file was old enough to remove: with the keep flag off and the
     * file last modified more than 300000 ms ago, the data file is deleted and the image
     * directory's contents are cleared, after mkdirs makes sure that directory exists. The size
     * and rotation files stay until the next save overwrites them.
     */
    private static boolean deleteStaleCache(Context context, File dataFile) {
        boolean deletedOld = false;
        // remove saved file after 5 minutes, unless flag is set
        boolean keepCache = Preferences.isCacheKept(context);
        if (!keepCache) {
            long time = System.currentTimeMillis() - dataFile.lastModified();
            if (time > 300000L) {
                dataFile.delete();
                deletedOld = true;
                File dirCache = new File(StoragePaths.getImageDir(context));
                dirCache.mkdirs();
                FileUtils.deleteContents(dirCache);
            }
        }
        return deletedOld;
    }

    /**
     * Rebuilds combineList from disk; every early return, and an exception mid-read, still leaves
     * combineList non-null, holding whatever items were added before the failure.
     */
    private static void loadCache(Context context) {
        combineList = new ArrayList();

        String dataDir = StoragePaths.getDataDir(context);
        File savedDir = new File(dataDir);
        savedDir.mkdirs();

        File dataFile = new File(savedDir, "savedImageData3.data");
        if (!dataFile.exists()) {
            Collections.sort(combineList);
            return;
        }
        boolean deletedOld = deleteStaleCache(context, dataFile);
        if (deletedOld) {
            Collections.sort(combineList);
            return;
        }

        File file = new File(savedDir, "savedImageData3.data");

        Properties properties = new Properties();

        // Missing or unreadable size or rotation files give empty Properties, so every entry fails
        // the check below and no item is restored.
        Properties sizes = loadSizes(context);
        Properties rotations = loadRotations(context);

        try {
            properties.loadFromXML(new FileInputStream(file));

            Enumeration<?> enumKey = properties.propertyNames();
            while (enumKey.hasMoreElements()) {
                String key = (String) enumKey.nextElement();
                // Each value is a path written by saveImageData and is turned back into a file
                // Uri, whatever kind of Uri the item had when saved.
                String filePath = properties.getProperty(key);
                String fileName = FileNameUtils.getFileName(filePath);
                fileName = FileNameUtils.stripExtension(fileName);

                File foundFile = new File(filePath);
                Uri uri = Uri.fromFile(foundFile);

                CombineItem combineItem = new CombineItem();
                combineItem.uri = uri;
                combineItem.name = fileName;
                // The key, parsed as an int, becomes the sort key, so the final sort orders items
                // by their saved key.
                combineItem.sortKey = Integer.parseInt(key);

                int combineItemSize = -1;
                // An item needs both a size and a rotation entry: with the size present and the
                // rotation missing, the flag goes true at the size check and back to false below;
                // with the size missing it never becomes true.
                boolean foundAllProperties = false;
                String sizeStr = sizes.getProperty(key);
                if (sizeStr != null) {
                    combineItemSize = Integer.parseInt(sizeStr);
                    foundAllProperties = true;
                }

                String rotationStr = rotations.getProperty(key);
                if (rotationStr !=null) {
                    int rotation = Integer.parseInt(rotationStr);
                    combineItem.rotation = rotation;
                } else {
                    foundAllProperties = false;
                }

                // Items whose file is gone, or whose preview fails to decode, are dropped without
                // notice.
                if (foundFile.exists() && foundAllProperties) {

                    combineItem.sizeLevel = combineItemSize;

                    boolean loaded = combineItem.loadPreview(context);
                    if (loaded) {
                        combineList.add(combineItem);
                        Log.i("CombineHelperL", "loadFromCache filePath " + filePath);
                    }
                }
            }
            Log.i("CombineHelperL", "loadFromCache done");

        } catch (Exception e) {
            Log.i("CombineHelperL", "loadFromCache Exception");
            e.printStackTrace();
        }

        // Orders items by sortKey through CombineItem.compareTo.
        Collections.sort(combineList);
    }

    /**
     * Returns the saved size levels keyed like the image data: empty when the file is absent, and
     * on a parse failure the exception is only logged.
     */
    private static Properties loadSizes(Context context) {
        Properties properties = new Properties();

        String dataDir = StoragePaths.getDataDir(context);
        File savedDir = new File(dataDir);
        savedDir.mkdirs();

        File file = new File(savedDir, "savedImageSizes3.data");

        if (file.exists()) {
            properties = new Properties();

            try {
                properties.loadFromXML(new FileInputStream(file));
                Log.i("CombineHelperL", "loadSizeFromCache done");
            } catch (Exception e) {
                Log.i("CombineHelperL", "loadSizeFromCache Exception");
                e.printStackTrace();
            }
        }
        return properties;
    }

    /**
     * Same as loadSizes, for the rotation file.
     */
    private static Properties loadRotations(Context context) {
        Properties properties = new Properties();

        String dataDir = StoragePaths.getDataDir(context);
        File savedDir = new File(dataDir);
        savedDir.mkdirs();

        File file = new File(savedDir, "savedImageRotations3.data");

        if (file.exists()) {
            properties = new Properties();

            try {
                properties.loadFromXML(new FileInputStream(file));
                Log.i("CombineHelperL", "loadRotationCache done");
            } catch (Exception e) {
                Log.i("CombineHelperL", "loadRotationCache Exception");
                e.printStackTrace();
            }
        }
        return properties;
    }

    /**
     * Flag mode 1 forces false and mode 2 forces true. Any other mode returns true if any item has
     * hasTransparency set, and false for an empty list.
     */
    public static boolean savesAsPng(Context context, ArrayList combineItems) {
        boolean png = false;
        int flagMode = Preferences.getFlagMode(context);
        // mode 1: never PNG, mode 2: always PNG, otherwise check the items
        if (flagMode == 1) {
            png = false;
        } else if (flagMode == 2) {
            png = true;
        } else {
            for (int i = 0; i < combineItems.size(); i++) {
                CombineItem combineItem = (CombineItem) combineItems.get(i);
                if (combineItem.hasTransparency) {
                    png = true;
                    break;
                }
            }
        }

        return png;
    }

    /**
     * Writes the three files in turn, each indexed by position in combineList, so loadCache can
     * join them by key. Each writer deletes its old file first, so a failed write leaves that file
     * missing or partial rather than stale.
     */
    private static void saveAll(Context context) {
        saveImageData(context);
        saveSizes(context);
        saveRotations(context);
    }

    private static void saveImageData(Context context) {
        String dataDir = StoragePaths.getDataDir(context);
        File savedDir = new File(dataDir);
        savedDir.mkdirs();

        File file = new File(savedDir, "savedImageData3.data");

        if (file.exists()){
            file.delete();
        }
        Properties properties = new Properties();
        for (int i=0; i<combineList.size(); i++) {
            CombineItem combineItem = (CombineItem)combineList.get(i);
            String key = FileNameUtils.toKey(i);

            Uri uri = combineItem.uri;
            // Only the path is kept; loadCache rebuilds a file Uri from it.
            String filePath = uri.getPath();

            properties.put(key, filePath);
            Log.i("CombineHelperL", "saveToCache filePath " +  filePath);
        }

        try (OutputStream outputStream = new FileOutputStream(file)) {
            properties.storeToXML(outputStream, null);
            outputStream.flush();
            Log.i("CombineHelperL", "saveToCache done");

        } catch (IOException e) {
            e.printStackTrace();
            Log.i("CombineHelperL", "saveToCache Exception");
        }
    }

    private static void saveSizes(Context context) {
        String dataDir = StoragePaths.getDataDir(context);
        File savedDir = new File(dataDir);
        savedDir.mkdirs();

        File file = new File(savedDir, "savedImageSizes3.data");

        if (file.exists()){
            file.delete();
        }

        Properties properties = new Properties();
        for (int i=0; i<combineList.size(); i++) {
            CombineItem combineItem = (CombineItem)combineList.get(i);
            String key = FileNameUtils.toKey(i);
            // The value goes through the same toKey conversion as the key, and loadCache reads
            // both back with Integer.parseInt.
            properties.put(key, FileNameUtils.toKey(combineItem.sizeLevel));
        }

        try (OutputStream outputStream = new FileOutputStream(file)) {
            properties.storeToXML(outputStream, null);
            outputStream.flush();
            Log.i("CombineHelperL", "saveToCache done");

        } catch (IOException e) {
            e.printStackTrace();
            Log.i("CombineHelperL", "saveToCache Exception");
        }
    }

    private static void saveRotations(Context context) {
        String dataDir = StoragePaths.getDataDir(context);
        File savedDir = new File(dataDir);
        savedDir.mkdirs();

        File file = new File(savedDir, "savedImageRotations3.data");

        if (file.exists()){
            file.delete();
        }

        Properties properties = new Properties();
        for (int i=0; i<combineList.size(); i++) {
            CombineItem combineItem = (CombineItem)combineList.get(i);
            String key = FileNameUtils.toKey(i);
            properties.put(key, FileNameUtils.toKey(combineItem.rotation));
        }

        try (OutputStream outputStream = new FileOutputStream(file)) {
            properties.storeToXML(outputStream, null);
            outputStream.flush();
            Log.i("CombineHelperL", "saveToCache done");

        } catch (IOException e) {
            e.printStackTrace();
            Log.i("CombineHelperL", "saveToCache Exception");
        }
    }

    /**
     * Returns true only when copyUriToFile finishes without throwing; any exception is logged and
     * reported as false.
     */
    public static boolean copyImageToFile(Activity activity, Uri uri, File fileOnSd) {
        boolean copied=false;
        try {
            FileUtils.copyUriToFile(uri, fileOnSd, activity);
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
            copied = false;
        }

        return copied;
    }
}
