/*
 * Netty Recycler that creates FtpDownloadTask instances for the pool and stores each one's handle.
 */
package com.draronex.diagnostic.download;

import io.netty.util.Recycler;

public final class FtpTaskRecycler extends Recycler {

    @Override
    public final Object newObject(Handle paramHandle) {
        FtpDownloadTask task = new FtpDownloadTask();
        task.handle = paramHandle;
        return task;
    }
}
