package app.archive.zipstream;

import app.archive.model.DirectoryEntry;
import net.lingala.zip4j.exception.ZipException;

/**
 * AES-encrypted entry data; it needs the password.
 */
public final class AesDecryptor extends DecryptorBase {
    public byte[] block;
    public int blockPointer;
    public int remainingBlockLength;
    public int lengthToRead;
    public int blockOffset;
    public int bytesCopied;
    public int lastBlockReadLength;

    public AesDecryptor(RangeSource source, DirectoryEntry header, char[] password, int bufferSize,
                        boolean useUtf8ForPassword) throws ZipException {
        super(source, header, password, bufferSize, useUtf8ForPassword, true);
    }
}
