/*
 * Saves a single collage (layout settings plus each cell's bitmap and transform) to app storage
 * and reads it back. save clears both storage directories, writes every cell bitmap as a PNG with
 * a random name, then writes one JSON data file and records the save time in preferences. load
 * picks a regular file from the data directory, parses it with Gson and caches the result in a
 * static field. load and save both hold one shared static lock. loadBitmaps then decodes the
 * images named in loaded data, keyed by cell id. On load, a stored collage older than five minutes
 * is wiped unless the keep preference is set.
 */
package app.collage.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseArray;

import analytics.ErrorReporter;
import app.image.BitmapUtils;
import app.media.FileNameUtils;
import app.media.FileUtils;
import app.media.Preferences;

import com.google.gson.JsonSyntaxException;
import com.obletix.collage.data.CollageStoreData;
import com.obletix.collage.data.CollageStoreImage;
import com.obletix.data.VectorStore;

import storage.StoragePaths;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pc.CollageCell;

public abstract class CollageStore {
    /**
     * Monitor held by load and save so a read never sees a half-written store; it is static, so
     * all callers share it.
     */
    private static final Object lock;
    /**
     * Last data loaded or saved; null makes load read from disk. clear resets it, so a wiped store
     * is never served from memory.
     */
    private static CollageStoreData cachedData;

    static {
        lock = Boolean.FALSE;
    }

    // Clears the stored collage when it is older than five minutes, unless the preference keeps it.
    private static boolean expireIfStale(Context context) {
        if (!Preferences.isCollageStoreKept(context)) {
            long lastSavedTime = Preferences.getCollageStoreTime(context);
            long currentTime = System.currentTimeMillis();
            long delay = currentTime - lastSavedTime;
            // 300000 ms is five minutes: a collage saved at time t and loaded at t + 300001 is
            // cleared and true is returned, so load returns null.
            if (delay > 300000) {
                CollageStore.clear(context);
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes what is inside the image and data directories, leaving the directories in place, and
     * drops the cache.
     */
    public static void clear(Context context) {
        File imageDir = StoragePaths.getCollageImageDir(context);
        File dataDir = StoragePaths.getCollageDataDir(context);

        FileUtils.deleteContents(imageDir);
        FileUtils.deleteContents(dataDir);

        cachedData = null;
    }


    /**
     * Decodes each image named in data.imagesMap and keys it by its cell id. An image that decodes
     * to null is left out, so the result can hold fewer entries than the map; a null map gives an
     * empty array.
     */
    public static SparseArray loadBitmaps(Context context, CollageStoreData data) {
        File imageDir = StoragePaths.getCollageImageDir(context);
        SparseArray<Bitmap> bitmapArray = new SparseArray();
        if (data.imagesMap != null) {
            for (Map.Entry<Integer, CollageStoreImage> entry : data.imagesMap.entrySet()) {
                int cellId = entry.getKey().intValue();
                CollageStoreImage storeImage = entry.getValue();
                Bitmap bitmap = decodeImage(context, imageDir, storeImage.fileName);
                if (bitmap != null) {
                    bitmapArray.put(cellId, bitmap);
                }
            }
        }

        return bitmapArray;
    }

    // Returns the last regular file in the directory.
    private static File findDataFile(File directory) {
        File file = null;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    file = f;
                }
            }
        }

        return file;
    }


    public static CollageStoreData load(Context context) {
        synchronized (lock) {
            // The expiry check runs even when a cache exists, so stale cached data is dropped too.
            // If it clears the store, cachedData is null and null is returned; a non-null cache
            // skips the disk read.
            if (!expireIfStale(context) && cachedData == null) {
                File dataDir = StoragePaths.getCollageDataDir(context);
                File dataFile = findDataFile(dataDir);
                if (dataFile != null) {
                    String data = FileUtils.readFile(dataFile);

                    try {
                        Gson gson = new Gson();
                        cachedData = gson.fromJson(data, CollageStoreData.class);
                    } catch (JsonSyntaxException ex) {
                        ErrorReporter.recordException(context, ex);
                        ex.printStackTrace();
                        cachedData = null;
                    }
                }
            }
            return cachedData;
        }
    }

    private static Bitmap decodeImage(Context context, File imageDir, String fileName) {
        File imageFile = new File(imageDir, fileName);
        return BitmapUtils.decodeSampledUri(context, Uri.fromFile(imageFile), 1024);
    }

    private static String saveBitmap(Context context, File imageDir, Bitmap bitmap) throws IOException {
        // A random UUID name keeps the files of different cells from overwriting each other within
        // one save.
        String fileName = UUID.randomUUID().toString() + ".png";
        File imageFile = new File(imageDir, fileName);
        try (FileOutputStream output = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
            output.flush();
        }
        return fileName;
    }

    /**
     * cells maps cell ids to CollageCell objects. The layout and colour settings are written into
     * the same data file as the image entries.
     */
    public static void save(Context context, int layoutId, int lineColor, int borderColor, int lineWidth,
                            SparseArray cells, int borderPercent) {
        synchronized (lock) {
            // Clearing first means an empty cells array, or one where no bitmap is written, leaves
            // the store empty with a null cache and an unchanged save time.
            CollageStore.clear(context);
            if (cells.size() > 0) {
                File imageDir = StoragePaths.getCollageImageDir(context);
                File dataDir = StoragePaths.getCollageDataDir(context);
                String dataFileName = FileNameUtils.makeTimeStampPlus() + ".data";
                HashMap<Integer, CollageStoreImage> imagesMap = new HashMap();

                for (int i = 0; i < cells.size(); i++) {
                    int cellId = cells.keyAt(i);

                    CollageCell cell = (CollageCell) cells.get(cellId);
                    // Cells without a bitmap get no entry, so their ids are missing from imagesMap
                    // and from loadBitmaps' result.
                    if (cell != null && cell.bitmap != null) {
                        try {
                            String fileName = CollageStore.saveBitmap(context, imageDir, cell.bitmap);
                            if (fileName != null) {
                                // Each entry keeps the image file name with the cell's reset
                                // center, scale, rotation and current center, so the cell's
                                // placement can be rebuilt.
                                CollageStoreImage storeImage = new CollageStoreImage(fileName,
                                        new VectorStore(cell.resetCenter.x(), cell.resetCenter.y()),
                                        cell.scale,
                                        cell.rotation,
                                        new VectorStore(cell.center.x(), cell.center.y()));

                                imagesMap.put(cellId, storeImage);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ErrorReporter.recordException(context, ex);
                        }
                    }
                }

                // The data file is written only when at least one image was saved.
                if (imagesMap.size() > 0) {
                    CollageStoreData data = new CollageStoreData(layoutId, dataFileName, lineColor, borderColor, lineWidth, imagesMap, borderPercent);
                    Gson gson = new Gson();
                    String jsonData = gson.toJson(data);

                    File dataFile = new File(dataDir, dataFileName);
                    FileUtils.writeFile(jsonData, dataFile);
                    // Caching the written data lets the next load skip parsing the file.
                    cachedData = data;

                    // The time is taken after the write; expireIfStale measures the five minutes
                    // from this value.
                    Preferences.setCollageStoreTime(System.currentTimeMillis(), context);
                }
            }
        }
    }
}
