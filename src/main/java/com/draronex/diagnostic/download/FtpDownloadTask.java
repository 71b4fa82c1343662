/*
 * FTP-scheme task taken from a shared Netty Recycler pool; each instance holds the pool handle
 * that FtpTaskRecycler sets.
 */
package com.draronex.diagnostic.download;

import io.netty.util.Recycler;

public final class FtpDownloadTask extends DownloadTask {

    public static final FtpTaskRecycler RECYCLER = new FtpTaskRecycler();
    public Recycler.Handle handle;

    public FtpDownloadTask() {

    }

    @Override
    public final void executeDownload() {

    }
}
