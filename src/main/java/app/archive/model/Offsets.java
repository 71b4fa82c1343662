/*
 * Offset, disk number, compressed size and length, with length starting at -1.
 */
package app.archive.model;

import net.lingala.zip4j.model.ZipHeader;

public final class Offsets extends ZipHeader {
    public long offset;
    public int diskNumber;
    public long compressedSize;
    public long length = -1;
}
