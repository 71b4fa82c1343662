package spp;

import java.io.IOException;

import app.worker.MessageQueueThread;
import log.Logger2;

/**
 * Writes the queued packets of an SppConnection one at a time; with acknowledgements on, a
 * command waits for its ack before the next packet goes out.
 */
public final class AckThread extends MessageQueueThread {
    public static final long ACK_TIMEOUT = 2000L;

    public final SppConnection connection;
    public final int kind;

    public AckThread(SppConnection connection, int kind) {
        this.connection = connection;
        this.kind = kind;
        this.running = true;
    }

    @Override
    public void run() {
        while (running) {
            Object item = takeNext();
            if (!(item instanceof SppPacket)) {
                continue;
            }
            SppPacket packet = (SppPacket) item;
            if (!connection.isConnected()) {
                packet.status = 1;
                connection.notifyError(packet);
                continue;
            }
            try {
                connection.dataChannel.write(packet.toBytes());
            } catch (IOException e) {
                Logger2.info("write failed: " + e.getMessage());
                packet.status = 2;
                connection.notifyError(packet);
                continue;
            }
            if (connection.config.ackEnabled && !connection.ackPaused && packet.type == SppPacket.TYPE_COMMAND
                    && !connection.waitAck(packet.seq, ACK_TIMEOUT)) {
                packet.status = 3;
                connection.notifyError(packet);
            }
        }
    }
}
