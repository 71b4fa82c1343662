/*
 * Callbacks a download task raises when a URL starts, on progress and log records, and when each
 * URL ends; DownloadScheduler forwards them.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

public interface DownloadListener {

    void onUpdate(DownloadTask downloadTask, DownloadNotification paramDownloadNotification);

    void onStart(DownloadTask downloadTask, DownloadNotification paramDownloadNotification);

    void onFinish(DownloadTask downloadTask, DownloadNotification paramDownloadNotification);
}
