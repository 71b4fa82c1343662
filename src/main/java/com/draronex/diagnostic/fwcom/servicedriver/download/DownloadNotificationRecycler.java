package com.draronex.diagnostic.fwcom.servicedriver.download;

import io.netty.util.Recycler;

/**
 * Pool of download notifications; each keeps the handle that returns it to the pool.
 */
public final class DownloadNotificationRecycler extends Recycler<DownloadNotification> {

    @Override
    protected DownloadNotification newObject(Handle<DownloadNotification> handle) {
        DownloadNotification notification = new DownloadNotification();
        notification.recyclerHandle = handle;
        return notification;
    }
}
