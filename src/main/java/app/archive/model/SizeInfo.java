package app.archive.model;

import net.lingala.zip4j.model.ZipHeader;

/**
 * Start offset, end offset and total size all start at zero.
 */
public final class SizeInfo extends ZipHeader {
    public long startOffset;
    public long endOffset;
    public long totalSize;
}
