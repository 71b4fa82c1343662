package connection;

/**
 * A packet received from the peripheral.
 */
public final class DataPacket extends Packet {
    public int type;

    public DataPacket(int type, int opCode, byte[] payload) {
        this.type = type;
        this.opCode = opCode;
        this.payload = payload;
    }
}
