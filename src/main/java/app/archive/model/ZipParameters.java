package app.archive.model;

import enums.AesKeyStrength;
import enums.CompressionMethod;
import enums.EncryptionMethod;

public final class ZipParameters extends ZipHeader {
    public AesKeyStrength aesKeyStrength;
    public EncryptionMethod encryptionMethod;
    public CompressionMethod compressionMethod;

    /**
     * Defaults are encryption method TWO, 256-bit AES key strength and DEFLATE compression.
     * Callers overwrite the public fields as needed.
     */
    public ZipParameters() {
        this.encryptionMethod = EncryptionMethod.TWO;
        this.aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256;
        this.compressionMethod = CompressionMethod.DEFLATE;
    }
}
