package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import io.netty.util.Recycler;

/**
 * Pool of package service notifications; each keeps the handle that returns it to the pool.
 */
public final class DiagnosticPackageServiceNotificationRecycler extends Recycler<DiagnosticPackageServiceNotification> {

    @Override
    protected DiagnosticPackageServiceNotification newObject(Handle<DiagnosticPackageServiceNotification> handle) {
        DiagnosticPackageServiceNotification notification = new DiagnosticPackageServiceNotification();
        notification.recyclerHandle = handle;
        return notification;
    }
}
