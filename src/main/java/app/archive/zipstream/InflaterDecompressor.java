package app.archive.zipstream;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Deflated (method 8) data: raw deflate, without a zlib header. */
public final class InflaterDecompressor extends DecompressorBase {
    public Inflater inflater;
    public byte[] buffer;

    public InflaterDecompressor(DecryptorBase source) {
        super(source);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            int inflated;
            while ((inflated = inflater.inflate(b, off, len)) == 0) {
                if (inflater.finished() || inflater.needsDictionary()) {
                    return -1;
                }
                if (inflater.needsInput()) {
                    int read = source.read(buffer, 0, buffer.length);
                    if (read == -1) {
                        throw new EOFException("Unexpected end of input stream");
                    }
                    inflater.setInput(buffer, 0, read);
                }
            }
            return inflated;
        } catch (DataFormatException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        if (inflater != null) {
            inflater.end();
        }
        super.close();
    }
}
