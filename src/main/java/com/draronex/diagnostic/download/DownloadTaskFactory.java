/*
 * Picks the pooled task type by URL scheme and resets the fields a reused instance may still hold;
 * a URL with any other scheme yields null.
 */
package com.draronex.diagnostic.download;

import java.util.Locale;

public final class DownloadTaskFactory {

    public static final DownloadTask create(String url) {
        // Locale.ENGLISH keeps the scheme check independent of the device locale.
        String protocol = url.toLowerCase(Locale.ENGLISH);
        DownloadTask task = null;
        if (protocol.startsWith("ftp:")) {
            task = (FtpDownloadTask) FtpDownloadTask.RECYCLER.get();
            task.listener = null;
            task.parameter = null;
            task.canceled = false;
        } else if (protocol.startsWith("http://") || protocol.startsWith("https://")) {
            task = (HttpDownloadTask) HttpDownloadTask.RECYCLER.get();
            task.listener = null;
            task.parameter = null;
            task.canceled = false;
            task.cdnIndex = 0;
             // executeDownload nulls buffer before recycling, so a reused HTTP task gets a new
             // 2048-byte buffer here.
             if (task.buffer == null) {
                 task.buffer = new byte[2048];
             }
            task.cdnStrategies = null;
        }
        return task;
    }
}
