package ble;

import java.util.Arrays;

import app.bytes.HexUtils;

/**
 * A notification of the DFU control point: 0x10, the opcode it answers, then the data (status
 * first).
 */
public final class ResponseFrame {
    public final int opcode;
    public final byte[] data;
    public final int length;

    public ResponseFrame(int opcode, byte[] data) {
        this.opcode = opcode;
        this.data = data;
        this.length = data.length;
    }

    /** Returns null for a value that is not a response notification. */
    public static ResponseFrame parse(byte[] value) {
        if (value == null || value.length < 3 || value[0] != 0x10) {
            return null;
        }
        return new ResponseFrame(value[1] & 0xFF, Arrays.copyOfRange(value, 2, value.length));
    }

    @Override
    public String toString() {
        return String.format("ResponseFrame {opcode=0x%02X, data=%s}", opcode, HexUtils.toHex(data));
    }
}
