/*
 * Records start, end and mark positions and a disk number, each starting at -1 until set.
 */
package app.archive.model;

import net.lingala.zip4j.model.ZipHeader;

public final class Position extends ZipHeader {
    public long startPosition;
    public long endPosition;
    public long markPosition;
    public int disk;

    public Position() {
        this.startPosition = -1;
        this.endPosition = -1;
        this.markPosition = -1;
        this.disk = -1;
    }
}
