package com.draronex.diagnostic.download;

import io.netty.util.Recycler;

public final class DownloadObjectRecycler extends Recycler {
    @Override
    public final Object newObject(Handle handle) {
        // Each pooled task keeps its handle so that it can return to the pool.
        HttpDownloadTask task = new HttpDownloadTask(0);
        task.handle = handle;
        task.status = 0;
        task.payload = null;
        return task;
    }
}
