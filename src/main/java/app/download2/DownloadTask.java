/*
 * Runnable that downloads url into savePath and passes itself to Downloader.download as the
 * progress listener. Each progress change then becomes a state-2 notification. Around the download
 * it reports state 1 before, 4 on return and 5 on any exception. Every notification is skipped
 * while callback is null.
 */
package app.download2;

import com.draronex.appcore.zoo.ZooKeyHandler;

/** 下载任务 */
public final class DownloadTask implements Runnable, DownloadProgressListener {
    public String url;
    public String savePath;
    public ZooKeyHandler callback;

    @Override
    public void onDownloadFileProgressChanged(String url, String localPath, long current, long total) {
        if (callback != null) {
            // Sends this.url rather than the url argument, with text like "512/2048" for 512 of
            // 2048 bytes.
            callback.notifyDownloadState(2, this.url, current + "/" + total);
        }
    }

    @Override
    public void run() {
        try {
            if (callback != null) {
                callback.notifyDownloadState(1, this.url, "start");
            }
            Downloader.download(
                    this.url,
                    this.savePath,
                    this);
            if (callback != null) {
                callback.notifyDownloadState(4, this.url, "success");
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.notifyDownloadState(5, this.url, "failed");
            }
        }
    }
}
