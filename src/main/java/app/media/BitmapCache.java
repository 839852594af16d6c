/*
 * Holds one process-wide LruCache of bitmaps keyed by string, bounded to an eighth of the heap
 * limit in kilobytes, so the least recently used bitmaps are evicted once the total passes that
 * budget.
 */
package app.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

@SuppressLint("NewApi")
public class BitmapCache {
	private static BitmapCache mInstance;
	private final LruCache<String, Bitmap> cache;

    private BitmapCache(){
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example, a 256 MB heap limit is 262144 KB, which gives a budget of 32768 KB of
        // bitmap pixels.
        final int cacheSize = maxMemory / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return sizeInKilobytes(key, bitmap);
                }
        		protected int sizeInKilobytes(String key, Bitmap value) {
        			return value.getByteCount() / 1024;
        		}
            };
        
    }

    public static BitmapCache getInstance()
    {
        if(mInstance==null)
        {   
        	mInstance=new BitmapCache();
        }
         return mInstance;
    }
    
    public void putBitmap(String key, Bitmap bitmap) {
        // An existing entry wins, so a second put for the same key is ignored, and null bitmaps
        // are skipped.
        if (getBitmap(key)==null && bitmap!=null) {
        	cache.put(key, bitmap);    
        }
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

}
