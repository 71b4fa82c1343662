package app.install;

import android.content.Context;

import com.draronex.diagnostic.dpack.cache.FilePackageCache;
import com.draronex.diagnostic.dpack.cache.PackageCacheContract;

import app.diagnosis.storage.DiagnosisPaths;

/**
 * The installed-package cache: one FilePackageCache over the vehicles folder, loaded on first use;
 * later calls switch its culture.
 */
public final class CacheFactory {
    private static FilePackageCache instance;

    public static synchronized PackageCacheContract getCache(Context context, String culture) {
        if (instance == null) {
            instance = new FilePackageCache(culture, DiagnosisPaths.vehiclesDir(context));
            instance.loadPackages();
        } else {
            instance.selectCulture(culture);
        }
        return instance;
    }
}
