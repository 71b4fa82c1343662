/*
 * ZipHeader subtype carrying a single CRC value; ZipModel holds one.
 */
package app.archive.model;

import net.lingala.zip4j.model.ZipHeader;

public final class Checksum extends ZipHeader {
    public long crc;
}
