/*
 * Holds the state of one download: source URL, local target path, total and downloaded byte
 * counts, plus credential, hash and timestamp fields. DownloadFile serializes it as JSON for
 * resuming and uses its counts as the write offset.
 */
package app.files;

import io.netty.util.internal.StringUtil;

import java.io.Serializable;
import java.util.Date;

//
//  Represent the status of a download.
//
public final class DownloadInfo implements Serializable {

    public final long getCurrentSize()
    {
        return currentSize;
    }

    private long currentSize;

    public final String getTargetPath()
    {
        return targetPath;
    }

    private String targetPath;

    public final long getTotalSize()
    {
        return this.totalSize;
    }

    private long totalSize;

    public final String getUrl()
    {
        return url;
    }

    private String url;

    /**
     * These have no getters here and can only be reset to "" through the clear methods.
     */
    private String username;
    private String password;
    private String hash;

    private Date lastWriteTime;

    /**
     * Requires a non-empty URL and 0 <= currentSize <= totalSize; totalSize 0 with currentSize 0
     * still passes.
     */
    public final boolean isValid()
    {
        return !StringUtil.isNullOrEmpty(url) && totalSize >= 0 && currentSize >= 0 && totalSize >= currentSize;
    }

    public final void setCurrentSize(long currentSize)
    {
        this.currentSize = currentSize;
    }

    /**
     * Clears to an empty string, not null, as do the other clear methods.
     */
    public final void clearHash() {
        hash = "";
    }

    public final void clearPassword()
    {
        password = "";
    }

    public final void setTargetPath(String targetPath)
    {
        this.targetPath = targetPath;
    }

    public final void setTotalSize(long totalSize)
    {
        this.totalSize = totalSize;
    }

    public final void setUrl(String url)
    {
        this.url = url;
    }

    public final void clearUsername()
    {
        username = "";
    }
}
