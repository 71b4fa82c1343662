package app.archive.zipstream;

import java.io.IOException;

/** Stored (method 0) data: read as it is. */
public final class StoredDecompressor extends DecompressorBase {
    public StoredDecompressor(DecryptorBase source) {
        super(source);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return source.read(b, off, len);
    }
}
