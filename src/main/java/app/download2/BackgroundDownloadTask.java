/*
 * Runnable that downloads url into savePath and reports to the optional callback: state 1 before
 * the download, 4 after it returns and 5 on any exception.
 */
package app.download2;

import com.draronex.appcore.zoo.ZooKeyHandler;

/** 后台下载任务 */
public class BackgroundDownloadTask implements Runnable {
    public String savePath;
    public String url;
    public ZooKeyHandler callback;

    @Override
    public void run() {
        try {
            if (callback != null) {
                callback.notifyBackgroundDownloadState(1, this.url, "start");
            }
            // No progress listener is passed, so this task never sends the state-2 progress
            // updates that DownloadTask sends.
            Downloader.download(
                    this.url,
                    this.savePath,
                    null);
            if (callback != null) {
                callback.notifyBackgroundDownloadState(4, this.url, "success");
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.notifyBackgroundDownloadState(5, this.url, "failed");
            }
        }
    }
}
