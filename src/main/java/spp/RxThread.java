package spp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.worker.MessageQueueThread;
import connection.DataPacket;
import log.Logger2;

/**
 * Reads the link of an SppConnection, cuts the byte stream into frames (see SppPacket) and hands
 * them on: acknowledgements to the sender, everything else to the listeners.
 */
public final class RxThread extends MessageQueueThread {
    public final SppConnection connection;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public RxThread(SppConnection connection) {
        this.connection = connection;
        this.running = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (running) {
            if (!connection.dataChannel.isConnected()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            int count;
            try {
                count = connection.dataChannel.read(buffer);
            } catch (IOException e) {
                count = -1;
            }
            if (count < 0) {
                if (running) {
                    Logger2.info("spp link lost");
                    connection.onLinkLost();
                }
                continue;
            }
            pending.write(buffer, 0, count);
            parse();
        }
    }

    private void parse() {
        byte[] data = pending.toByteArray();
        int start = 0;
        while (true) {
            while (start < data.length && (data[start] & 0xFF) != SppPacket.SYNC) {
                start++;
            }
            if (data.length - start < 8) {
                break;
            }
            int length = (data[start + 3] & 0xFF) | (data[start + 4] & 0xFF) << 8;
            int end = start + 5 + length + 1;
            if (length < 2) {
                start++;
                continue;
            }
            if (end > data.length) {
                break;
            }
            byte check = 0;
            for (int i = start + 1; i < end - 1; i++) {
                check ^= data[i];
            }
            if (check != data[end - 1]) {
                start++;
                continue;
            }
            int type = data[start + 1] & 0xFF;
            int seq = data[start + 2] & 0xFF;
            int opCode = (data[start + 5] & 0xFF) | (data[start + 6] & 0xFF) << 8;
            byte[] payload = new byte[length - 2];
            System.arraycopy(data, start + 7, payload, 0, payload.length);
            if (type == SppPacket.TYPE_ACK) {
                connection.onAck(seq);
            } else {
                if (connection.config.ackEnabled) {
                    connection.sendAck(seq, opCode);
                }
                connection.notifyPacket(new DataPacket(type, opCode, payload));
            }
            start = end;
        }
        pending.reset();
        pending.write(data, start, data.length - start);
    }
}
