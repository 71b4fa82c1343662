/*
 * Archive footer data: start offset, size, disk count and file count.
 */
package app.archive.model;

import net.lingala.zip4j.model.ZipHeader;

public final class DiskInfo extends ZipHeader {
    public long startOffset;
    public int diskCount;
    public long size;
    public int fileCount;
}
