package app.archive.zipstream;

import app.archive.model.DirectoryEntry;
import net.lingala.zip4j.exception.ZipException;

/**
 * Mode 0 passes unencrypted data through; mode 1 is ZipCrypto, which needs the password.
 */
public final class StandardDecryptor extends DecryptorBase {
    public final int mode;

    public StandardDecryptor(RangeSource source, DirectoryEntry header, char[] password, int bufferSize,
                             boolean useUtf8ForPassword, int mode) throws ZipException {
        super(source, header, password, bufferSize, useUtf8ForPassword, mode != 0);
        this.mode = mode;
    }
}
