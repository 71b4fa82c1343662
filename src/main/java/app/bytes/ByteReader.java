/*
 * Reads fixed-width integers from a byte array at an offset, returning 0 instead of reading when
 * the array is null or too few bytes remain after the offset.
 */
package app.bytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteReader {

    /**
     * Mode 0 reads little-endian and any other mode reads big-endian. For example, bytes 01 00 00
     * 00 give 1 in mode 0 and 16777216 otherwise. Each byte is masked after shifting, so the sign
     * extension of a negative byte never reaches the other bytes' bits.
     */
    public static int readInt(byte[] buf, int start, int mode) {
        if (buf == null) {
            return 0;
        }
        if (buf.length - start < 4) {
            return 0;
        }

        if (mode == 0) {
            return (((buf[start + 3]) << 24) & 0xFF000000    )
                    | (((buf[start + 2]) << 16) & 0x00FF0000)
                    | (((buf[start + 1]) << 8 ) & 0x0000FF00)
                    | (((buf[start    ])      ) & 0x000000FF);
        }

        return (((buf[start] << 24) & 0xFF000000)
                | ((buf[start + 1] << 16) & 0x00FF0000)
                | ((buf[start + 2] << 8) & 0x0000FF00)
                | ((buf[start + 3]) & 0x000000FF));
    }

    /**
     * Always little-endian; the absolute getLong reads at start without moving the buffer
     * position.
     */
    public static long readLong(int start, byte[] buf) {
        if (buf == null) {
            return 0;
        }
        if (buf.length - start < 8) {
            return 0;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(buf);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        return byteBuffer.getLong(start);
    }

    /**
     * Little-endian; when exactly one byte remains, that byte alone is returned as an unsigned
     * value from 0 to 255.
     */
    public static short readShort(int start, byte[] buf) {
        if (buf == null) {
            return 0;
        }
        if (buf.length - start < 1) {
            return 0;
        } else if (buf.length - start < 2) {
            return (short) (buf[start] & 0xff);
        }
        return (short) (((buf[start + 1] << 8) & 0xff00) | ((buf[start]) & 0x00ff));
    }

}
