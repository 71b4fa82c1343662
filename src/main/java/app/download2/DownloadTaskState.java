/*
 * Mutable record of one download request's progress, retry count, cancel flag, notification and
 * log. Its public fields are read and written directly, and the byte count starts at zero.
 */
package app.download2;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

public class DownloadTaskState {
    public DownloadTask2 request;
    public String fileName;

    public long downloadedBytes;
    public int retryCount;
    public boolean cancelled;

    public DownloadNotification notification;
    public DownloadLog log;

    public DownloadTaskState() {
        this.downloadedBytes = 0;
    }
}
