/*
 * Netty recycler whose newObject builds a fresh HttpDownloadTask bound to its handle, with the CDN
 * index at 0 and no CDN strategies.
 */
package com.draronex.diagnostic.download;

import io.netty.util.Recycler;

public final class DownloadObjectRecycler extends Recycler {
    @Override
    public final Object newObject(Handle handle) {
        HttpDownloadTask task = new HttpDownloadTask(0);
        task.handle = handle;
        task.cdnIndex = 0;
        task.cdnStrategies = null;
        return task;
    }
}
