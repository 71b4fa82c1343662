/*
 * Base for a pooled download job run on the scheduler's executor group. run() calls the subclass's
 * executeDownload and swallows its exceptions, after the scheduler has filled parameter, listener,
 * URL and strategy. cancel flags the task with an optional origin URL that finishDownload
 * compares, and createNotification builds the START notification each stage begins from.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

import java.util.List;

public abstract class DownloadTask implements Runnable {

    public DownloadParameter parameter;

    /**
     * Callers cast this to DownloadListener before calling back.
     */
    public HandlerMachine listener;

    public byte[] buffer;

    public volatile boolean canceled = false;
    /**
     * Per-URL outcome counts for the current parameter; HttpDownloadTask.finishDownload clears
     * them once they add up to its URL count.
     */
    public volatile int successCount;
    public volatile int errorCount;
    public volatile int cancelCount;
    public volatile String cancelUrl;
    public String taskUrl;
    public Strategy strategy;
    public int cdnIndex = 0;
    public List<CdnStrategy> cdnStrategies = null;

    public DownloadTask() {
    }

    @Override
    public final void run() {
        try {
            executeDownload();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public abstract void executeDownload();

    public final void cancel(String cancelOrigin) {
        // A repeat cancel with the same origin while already canceled is ignored. Any other call,
        // including one with a null origin, sets both fields.
        if (canceled && cancelOrigin != null && cancelOrigin.equals(cancelUrl))
            return;
        try {
            this.canceled = true;
            this.cancelUrl = cancelOrigin;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final DownloadNotification createNotification(String url) {
        DownloadNotification notification = new DownloadNotification();
        notification.setUrl(url);
        notification.setCanceled(false);
        notification.setErrorCode(0);
        notification.setErrorText(null);
        notification.setHasError(false);
        // Reads parameter, so parameter must be set before this is called.
        notification.setServiceName(parameter.getServiceName());
        notification.setTotalSize(0);
        notification.setCurrentSize(0);
        notification.setProgress(0);
        notification.setUserState(parameter.getUserState());
        notification.setState("START");
        return notification;
    }
}
