package ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Target image info: the answer to "report target image info" (status, image id, offset the
 * device already holds, size), or, built with an opcode, the command that carries the same fields.
 */
public final class ImageInfo {
    public int opcode;
    public byte status;
    public int imageId;
    public int offset;
    public int size;

    public ImageInfo(byte status, int imageId, int offset, int size) {
        this.status = status;
        this.imageId = imageId;
        this.offset = offset;
        this.size = size;
    }

    /** A command: opcode 0 is "validate firmware". */
    public ImageInfo(int opcode) {
        this.opcode = opcode == 0 ? 3 : opcode;
    }

    /** opcode, image id (2 bytes), offset (4), size (4), little-endian. */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) opcode);
        buffer.putShort((short) imageId);
        buffer.putInt(offset);
        buffer.putInt(size);
        return buffer.array();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "ImageInfo {status=0x%02X, imageId=0x%04X, offset=0x%08X, size=%d}", status, imageId,
                offset, size);
    }
}
