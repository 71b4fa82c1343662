package app.archive.model;

/**
 * Footer values: start offset, disk count, size and file count, all zero until set.
 */
public final class DiskInfo extends ZipHeader {
    public long startOffset;
    public int diskCount;
    public long size;
    public int fileCount;
}
