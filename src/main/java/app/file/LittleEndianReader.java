/*
 * Decodes little-endian integers from byte arrays and streams. The static methods work only on the
 * caller's array, while readInt and readLongLE reuse this instance's scratch buffers. Two threads
 * sharing one reader would overwrite each other's bytes.
 */
package app.file;

import app.exception.ReadException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class LittleEndianReader {
    public final byte[] shortBuffer = new byte[2];
    public final byte[] intBuffer = new byte[4];
    public final byte[] longBuffer = new byte[8];

    /**
     * Throws ReadException when DeviceBase.readBytes reports any count other than size, for
     * example when the stream ends early.
     */
    public static void readFully(InputStream inputStream, byte[] buf, int size) throws IOException {
        int readCnt = DeviceBase.readBytes(inputStream, buf, 0, size);
        if (readCnt != size) {
            throw new ReadException("Could not fill buffer");
        }
    }

    /**
     * Reads four bytes from offset, least significant first: 01 02 03 04 gives 0x04030201. Masking
     * stops sign-extension.
     */
    public static int readIntLE(int offset, byte[] buffer) {
        int res = ((buffer[offset] & 0xFF) | (((buffer[offset + 1] & 0xFF) << 8))) | (((buffer[offset + 2] & 0xFF) << 16));
        return res | (((buffer[offset + 3] & 0xFF) << 24));
    }

    public static int readShortLE(int offset, byte[] buffer) {
        // Bytes are masked, so the result is never negative: FF FF gives 65535, not -1.
        return ((buffer[offset] & 0xFF) | (((buffer[offset + 1] & 0xFF) << 8)));
    }



    public final int readInt(InputStream input) throws IOException {
        // The shared four-byte buffer is overwritten on each call, and the value is decoded before
        // the method returns.
        byte[] buf = this.intBuffer;
        readFully(input, buf, 4);
        return readIntLE(0, buf);
    }

    /**
     * offset must not exceed the array length. With fewer than 8 bytes left, the high bytes read as
     * zero: bytes 01 00 give 1.
     */
    public final long readLongLE(int offset, byte[] buffer) {
        // The scratch buffer keeps bytes from the previous call; without this zero-fill a short
        // tail would pick up stale high bytes.
        if (buffer.length - offset < 8) {
            Arrays.fill(this.longBuffer, (byte) 0);
        }
        // With offset at length minus 3, only three bytes are copied and the remaining five stay
        // zero.
        System.arraycopy(buffer, offset, this.longBuffer, 0, Math.min(buffer.length - offset, 8));
        // Builds the value from byte 7 down to byte 0, masking each one so a negative byte does
        // not set the high bits.
        return (((((((long) (this.longBuffer[7] & 255) << 8 | this.longBuffer[6] & 255) << 8 | this.longBuffer[5] & 255) << 8
                | this.longBuffer[4] & 255) << 8 | this.longBuffer[3] & 255) << 8 | this.longBuffer[2] & 255) << 8
                | this.longBuffer[1] & 255) << 8 | this.longBuffer[0] & 255;
    }

}
