/*
 * Holds one download's settings; resumeDownload decrements retryCount on each retry.
 */
package app.download2;

public final class DownloadTask2 {
    public int bufferSize;
    public int retryCount;
    public int taskId;
    public String url;
    public String filePath;
}
