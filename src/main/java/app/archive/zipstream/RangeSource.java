package app.archive.zipstream;

import java.io.IOException;
import java.io.InputStream;

/**
 * The stored bytes of one entry: reads end after length bytes (no limit when length is -1).
 */
public final class RangeSource extends InputStream {
    public InputStream stream;
    public long length;
    public long position;
    public byte[] buffer = new byte[1];

    @Override
    public int read() throws IOException {
        int read = read(buffer, 0, 1);
        return read == -1 ? -1 : buffer[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (length != -1) {
            if (position >= length) {
                return -1;
            }
            len = (int) Math.min(len, length - position);
        }
        int read = stream.read(b, off, len);
        if (read > 0) {
            position += read;
        }
        return read;
    }
}
