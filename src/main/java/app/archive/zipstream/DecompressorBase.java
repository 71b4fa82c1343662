package app.archive.zipstream;

import java.io.IOException;
import java.io.InputStream;

/**
 * The entry's uncompressed bytes, read from its decrypted data.
 */
public abstract class DecompressorBase extends InputStream {
    public final DecryptorBase source;
    public byte[] singleByte = new byte[1];

    public DecompressorBase(DecryptorBase source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        int read = read(singleByte, 0, 1);
        return read == -1 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
