package com.draronex.appcore.bralevia;

/**
 * A file of the BraleVia store to download: bucket and region of the store, the file's key, and
 * the local folder it goes to.
 */
public final class DownloadRequest {
    public String bucket;
    public String region;
    public String key;
    public String targetDir;
    public boolean showProgress;
}
