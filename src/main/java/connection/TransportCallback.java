package connection;

/**
 * Events of an SPP transport: received packets, link state (0 disconnected, 1 connecting, 2
 * connected) and packets that could not be delivered.
 */
public abstract class TransportCallback {
    public void onPacket(DataPacket packet) {
    }

    public void onStateChanged(int state, String address) {
    }

    public void onError(Packet packet) {
    }
}
