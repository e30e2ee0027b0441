/*
 * Stand-in for com.bitmapcache.BitmapLruCache, an unpublished library: the in-memory cache of
 * thumbnails that the file dialogs share.
 */
package com.bitmapcache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Bitmaps by key, least recently used first out once they take more than an eighth of the
 * heap.
 */
public class BitmapLruCache {
    private final Resources resources;
    private final LruCache<String, BitmapDrawable> cache;

    public BitmapLruCache(Context context) {
        resources = context.getResources();
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    public boolean contains(String key) {
        return cache.get(key) != null;
    }

    /** The cached entry, or null; its getBitmap() gives the bitmap. */
    public BitmapDrawable get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, new BitmapDrawable(resources, bitmap));
    }
}
