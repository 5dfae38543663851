package unnamed;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A key-to-bitmap map whose bitmaps the GC can reclaim under memory pressure.
 */
final class BitmapCache {
    final ConcurrentHashMap<String, SoftReference<Bitmap>> cache = new ConcurrentHashMap<>();

    /**
     * get bitmap from cache
     *
     * @param key cache key
     * @return the cached bitmap, or null if absent or already collected
     */
    public final Bitmap get(String key) {
        // The entry can vanish between these two calls on another thread, or its referent can
        // already be collected. Either way the result is null, and callers must reload.
        if (!this.cache.containsKey(key))
            return null;
        SoftReference<Bitmap> ref = cache.get(key);
        return ref != null ? ref.get() : null;
    }

    /**
     * add bitmap into cache map, held by a soft reference
     *
     * @param key    cache key
     * @param bitmap bitmap to cache
     */
    public final void put(String key, Bitmap bitmap) {
        cache.put(key, new SoftReference<>(bitmap));
    }

    /**
     * clear cache
     */
    private void clear() {
        cache.clear();
    }
}
