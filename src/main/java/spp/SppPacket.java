package spp;

import connection.Packet;

/**
 * A packet sent over the SPP link. On the wire: 0x87, type, seq, length (LE16, opcode plus
 * payload), opcode (LE16), payload, then the XOR of every byte from type to the payload's end.
 * Type 1 is an acknowledgement, 2 a command.
 */
public final class SppPacket extends Packet {
    public static final int SYNC = 0x87;
    public static final int TYPE_ACK = 1;
    public static final int TYPE_COMMAND = 2;

    public int type;
    public int seq;

    public byte[] toBytes() {
        byte[] body = payload == null ? new byte[0] : payload;
        int length = body.length + 2;
        byte[] frame = new byte[6 + length];
        frame[0] = (byte) SYNC;
        frame[1] = (byte) type;
        frame[2] = (byte) seq;
        frame[3] = (byte) length;
        frame[4] = (byte) (length >> 8);
        frame[5] = (byte) opCode;
        frame[6] = (byte) (opCode >> 8);
        System.arraycopy(body, 0, frame, 7, body.length);
        byte check = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        frame[frame.length - 1] = check;
        return frame;
    }
}
