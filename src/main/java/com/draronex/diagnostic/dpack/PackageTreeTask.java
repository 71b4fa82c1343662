package com.draronex.diagnostic.dpack;

import com.draronex.diagnostic.dpack.cache.AbstractPackageCache;
import com.draronex.diagnostic.framework.DefaultSession;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;

import app.install.PackageInstaller;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds the package menu tree of the installer's cache in one culture and sends it to the
 * session that asked for it. running is set while a build is under way.
 */
public final class PackageTreeTask implements Runnable {

    public AtomicBoolean running;
    public PackageInstaller installer;
    public DefaultSession session;
    public String culture;
    public String invokeId;
    public String serviceName;

    @Override
    public void run() {
        running.set(true);
        DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
        notification.setEventArguments(null);
        notification.setPackageInfo(null);
        notification.setCanceled(false);
        notification.setClientId(session.clientId);
        notification.setServiceName(serviceName);
        notification.setInvokeId(invokeId);
        try {
            DiagnosticPackageMenuNode tree = ((AbstractPackageCache) installer.packageCache).buildMenu(culture);
            notification.setTree(tree);
            notification.setErrorCode(0);
            notification.setErrorText(null);
            notification.setHasError(false);
        } catch (Exception e) {
            e.printStackTrace();
            notification.setTree(null);
            notification.setErrorCode(1);
            notification.setErrorText(e.getMessage());
            notification.setHasError(true);
        } finally {
            running.set(false);
        }
        session.sender.send(notification);
    }
}
