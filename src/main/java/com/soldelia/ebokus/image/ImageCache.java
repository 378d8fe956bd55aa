/*
 * Holds cover drawables in memory keyed by their address, in a synchronized map shared by
 * ImageHandler's worker threads and callers.
 */
package com.soldelia.ebokus.image;

import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Utility for storing images in memory
 */
public class ImageCache {

    private static final int IMAGE_CACHE_SIZE = 100;

    /**
     * Keys are weak, so an entry vanishes once its address string is not strongly referenced
     * elsewhere; the constant only sets the initial capacity of 101.
     */
    private final Map<String, Drawable> cache = Collections.synchronizedMap(new WeakHashMap<String, Drawable>(IMAGE_CACHE_SIZE +1, 0.75F) {});

    public Drawable get(String url)  {
        return cache.get(url) != null? cache.get(url) : null;
    }

    public void put(String url, Drawable image) {
        cache.put(url, image);
    }

    public boolean contains(String url) {
        return cache.containsKey(url);
    }

    public Map<String, Drawable> getCache() {
        synchronized(cache) {
            return cache;
        }
    }
}
