/*
 * Receives progress for one file download as downloaded and total byte counts.
 */
package app.download2;

/** 下载进度监听器 */
public interface DownloadProgressListener {
    void onDownloadFileProgressChanged(String url, String localPath, long downloadedSize, long totalSize);
}
