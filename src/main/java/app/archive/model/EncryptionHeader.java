/*
 * ZipHeader subtype holding an IV byte array, a salt and an iteration count.
 */
package app.archive.model;

import net.lingala.zip4j.model.ZipHeader;

public final class EncryptionHeader extends ZipHeader {
    public byte[] iv;
    public long salt;
    public int iterations;
}
