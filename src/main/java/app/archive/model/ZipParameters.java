/*
 * Per-entry encryption and compression settings. They default to AES version TWO, a 256-bit key
 * and DEFLATE compression; FileHeader refers to one through its parameters field.
 */
package app.archive.model;

import net.lingala.zip4j.model.ZipHeader;

import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.AesVersion;

public final class ZipParameters extends ZipHeader {
    public AesKeyStrength aesKeyStrength;
    public AesVersion encryptionMethod;
    public CompressionMethod compressionMethod;

    public ZipParameters() {
        this.encryptionMethod = AesVersion.TWO;
        this.aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256;
        this.compressionMethod = CompressionMethod.DEFLATE;
    }
}
