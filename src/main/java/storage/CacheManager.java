package storage;

import android.content.Context;

import java.io.File;

import app.media.FileUtils;

/**
 * Start-up housekeeping of the app's temporary folders, and the flag that says it has run in this
 * process.
 */
public abstract class CacheManager {

    private static boolean cacheReady = false;

    /**
     * Deletes the temporary files older than a day: share copies, exported stickers and copies of
     * shared images. The combine list's images, the collage and the camera photos are left alone.
     */
    public static void clearCache(Context context) {
        FileUtils.deleteOldFiles(new File(StoragePaths.getShareDirectory(context)));
        FileUtils.deleteOldFiles(new File(StoragePaths.getExportDir(context)));
        FileUtils.deleteOldFiles(new File(StoragePaths.getCachePath(context)));
    }

    public static void setCacheReady(boolean ready) {
        cacheReady = ready;
    }

    /**
     * True once a start-up has cleared the cache in this process.
     */
    public static boolean isLoaded() {
        return cacheReady;
    }
}
