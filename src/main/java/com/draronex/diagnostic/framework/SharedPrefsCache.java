/*
 * Hands out one SharedPreferences wrapper per file name from a static map, creating each on first
 * use from the application context; entries are never removed.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public final class SharedPrefsCache {
    public static final HashMap<String, SharedPrefsCache> instances = new HashMap<>();
    public SharedPreferences prefs;

    public static SharedPrefsCache getInstance(String cacheName) {
        int length = cacheName.length();
        int i = 0;
        // A blank name falls back to the default preferences file.
        while (true) {
            // Only an empty or all-whitespace name is replaced; other names are kept exactly, so "
            // a" and "a" are separate files. A null name throws NullPointerException at length().
            if (i >= length) {
                cacheName = "DraroNex";
                break;
            }
            if (!Character.isWhitespace(cacheName.charAt(i))) {
                break;
            }
            i++;
        }
        SharedPrefsCache cache;
        synchronized (SharedPrefsCache.class) {
            cache = instances.get(cacheName);
        }
        if (cache == null) {
            // Rechecked under the class lock so that two threads racing on the same name create
            // only one instance.
            synchronized (SharedPrefsCache.class) {
                cache = instances.get(cacheName);
                if (cache == null) {
                    cache = new SharedPrefsCache();
                    cache.prefs = AppContextProvider.getContext().getSharedPreferences(cacheName, Context.MODE_PRIVATE);
                    instances.put(cacheName, cache);
                }
            }
        }
        return cache;
    }

    public final void putString(String key, String value) {
        // apply() queues the write to disk asynchronously.
        this.prefs.edit().putString(key, value).apply();
    }
}
