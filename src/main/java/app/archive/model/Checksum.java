package app.archive.model;

/**
 * Holds a single CRC value, zero until set.
 */
public final class Checksum extends ZipHeader {
    public long crc;
}
