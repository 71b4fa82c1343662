/*
 * Holds one process-wide package cache and builds it on first request. Each build method is
 * synchronized on the class and creates and init()s its own kind of cache only when none exists
 * yet. Later calls to any build method return the existing instance, whatever its kind, after
 * setting the given culture on it. getCurrentPackageCache returns null until some build method has
 * run.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;

import com.draronex.diagnostic.dpack.cache.CompatablePackageCache;
import com.draronex.diagnostic.dpack.cache.FilePackageCache;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.dpack.cache.sqlite.SqlitePackageCache;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;

public final class PackageCacheFactory {
    private final static String TAG = "PackageCache";
    /**
     * volatile so the unsynchronized getCurrentPackageCache sees the instance stored by a
     * synchronized build method.
     */
    private static volatile IPackageCache instance = null;

    public static IPackageCache getCurrentPackageCache() {
        return instance;
    }

    /**
     * 创建文件型数据包缓存
     */
    public static synchronized IPackageCache buildPackageCache(String currentCulture, Context context) {
        if (instance == null) {
            String fileFullPath = DiagnosticPackageFileManager
                    .getInstalledPackageCacheFile(context);

            IPackageCache cache = new FilePackageCache(fileFullPath);
            // init() completes before the field is assigned, so getCurrentPackageCache never
            // returns a cache whose init has not returned.
            cache.init();
            instance = cache;
        }

        // Set on every call, even when the cache already existed, so the most recent caller's
        // culture applies to all users of the shared instance.
        instance.setCulture(currentCulture);

        return instance;
    }

    /**
     * 创建文件型数据包缓存
     */
    public static synchronized IPackageCache buildPackageCache(String absPath, String currentCulture) {
        // Same as the Context overload except that the cache file path is derived from absPath.
        if (instance == null) {
            String fileFullPath = DiagnosticPackageFileManager
                    .getInstalledPackageCacheFile(absPath);
            IPackageCache cache = new FilePackageCache(fileFullPath);
            cache.init();
            instance = cache;
        }
        instance.setCulture(currentCulture);
        return instance;
    }

    public static synchronized IPackageCache buildSqlitePackageCache(String currentCulture, Context context) {
        if (instance == null) {
            IPackageCache cache = new SqlitePackageCache(context);
            cache.init();
            instance = cache;
        }
        instance.setCulture(currentCulture);
        return instance;
    }

    public static synchronized IPackageCache buildCompatablePackageCache(String currentCulture, Context context) {
        if (instance == null) {
            String fileFullPath = DiagnosticPackageFileManager
                    .getInstalledPackageCacheFile(context);

            // The file path is passed so the cache can move existing file-cache data into its
            // sqlite store.
            IPackageCache cache = new CompatablePackageCache(fileFullPath, context);
            cache.init();
            instance = cache;
        }

        instance.setCulture(currentCulture);

        return instance;
    }
}
