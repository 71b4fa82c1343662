package spp;

/**
 * Builds an SppPacket of the given type from an opcode and its payload.
 */
public final class SppPacketBuilder {
    public int type = SppPacket.TYPE_COMMAND;
    private int opCode;
    private byte[] payload;

    public SppPacketBuilder add(int opCode, byte[] payload) {
        this.opCode = opCode;
        this.payload = payload;
        return this;
    }

    public SppPacket build() {
        SppPacket packet = new SppPacket();
        packet.type = type;
        packet.opCode = opCode;
        packet.payload = payload == null ? new byte[0] : payload;
        return packet;
    }
}
