package app.file;

import java.io.IOException;
import java.io.InputStream;

final class DeviceBase {
    /**
     * Reads into buf from offset until length bytes have arrived or the stream ends; returns the
     * count read (less than length only at end of stream).
     */
    static int readBytes(InputStream inputStream, byte[] buf, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = inputStream.read(buf, offset + total, length - total);
            if (read == -1) {
                break;
            }
            total += read;
        }
        return total;
    }
}
