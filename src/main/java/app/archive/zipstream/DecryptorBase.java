package app.archive.zipstream;

import java.io.IOException;
import java.io.InputStream;

import app.archive.model.DirectoryEntry;
import net.lingala.zip4j.exception.ZipException;

/**
 * The entry's data with its encryption removed. Encrypted entries need a password; without one
 * the entry cannot be read.
 */
public abstract class DecryptorBase extends InputStream {
    public final RangeSource source;
    public final DirectoryEntry header;
    public final char[] password;
    public final int bufferSize;
    public final boolean useUtf8ForPassword;
    public byte[] singleByte = new byte[1];

    public DecryptorBase(RangeSource source, DirectoryEntry header, char[] password, int bufferSize,
                         boolean useUtf8ForPassword, boolean encrypted) throws ZipException {
        this.source = source;
        this.header = header;
        this.password = password;
        this.bufferSize = bufferSize;
        this.useUtf8ForPassword = useUtf8ForPassword;
        if (encrypted && (password == null || password.length == 0)) {
            throw new ZipException("empty or null password provided for decryption of " + header.fileName,
                    ZipException.Type.WRONG_PASSWORD);
        }
    }

    @Override
    public int read() throws IOException {
        int read = read(singleByte, 0, 1);
        return read == -1 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return source.read(b, off, len);
    }
}
