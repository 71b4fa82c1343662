package connection;

/**
 * A packet of the SPP transport: its opcode and payload, and for a sent packet its send status
 * (0 sent).
 */
public class Packet {
    public int opCode;
    public byte[] payload;
    public int status;
}
