/*
 * Marker interface with no methods, implemented by AbstractPackageCache.
 */
package com.draronex.diagnostic.dpack.cache;

public interface PackageCacheContract {
}
