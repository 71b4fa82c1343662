package adapter;

/**
 * The thread a protocol adapter talks to the device on.
 */
public final class ResourceWorker extends Thread {
    public final BaseProtocolAdapter adapter;

    public ResourceWorker(BaseProtocolAdapter adapter) {
        super("ProtocolWorker");
        this.adapter = adapter;
    }

    @Override
    public void run() {
        if (!adapter.released) {
            adapter.process();
        }
    }
}
