/*
 * Maps each URL to its downloaded Bitmap through one eagerly created instance for the whole
 * process. Both accessors synchronize on it, so download threads and the UI thread share one map.
 */
package cm.chatbot;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps downloaded pictures by URL for the life of the process, shared by every ImageAdapter.
 */
public class CacheStore {
    private static final CacheStore instance = new CacheStore();
    /**
     * Entries are never removed, and saving again under the same URL replaces the earlier bitmap.
     */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public static CacheStore getInstance() {
        return instance;
    }

    /**
     * Returns null when the URL has not been saved.
     */
    public synchronized Bitmap getCacheFile(String url) {
        return bitmaps.get(url);
    }

    public synchronized void saveCacheFile(String url, Bitmap bitmap) {
        bitmaps.put(url, bitmap);
    }
}
