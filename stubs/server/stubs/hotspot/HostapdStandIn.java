/*
 * STAND-IN (test code, never shipped): a stand-in for the hostapd service of the device's system (its Wi-Fi hotspot,
 * to which a Bosch VDI joins), which this machine lacks. It is written from the app's side (app/hotspot/HostapdClient)
 * and answers from its own state. It listens where the app looks for the service, 127.0.0.1:55666.
 *
 * Frames both ways: 5A 5A 00 len cmd payload check, len = 1 + the payload's length, check = (255 - len - cmd - the
 * payload's bytes) & 255. From the app: cmd 0 (payload: the serial to bind) binds it; cmd 5 (no payload) asks for
 * the bound serial. Both are answered by cmd 5 with the bound serial ("0000000000" when none is bound).
 */
package stubs.hotspot;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public final class HostapdStandIn {

    /** The serial that the hotspot is bound to. */
    public volatile String serial = "0000000000";
    /** What the app sent: "bind <serial>" or "ask". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** An answer waits until this holds (the app waits for it only once it has sent its request). */
    public volatile BooleanSupplier answerWhen = () -> true;
    private ServerSocket server;
    private volatile Socket client;

    public HostapdStandIn start() throws IOException {
        server = new ServerSocket(55666, 1, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    client = socket;
                    serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
                } catch (IOException e) {
                    // the app closed its socket, or stop()
                }
            }
        }, "hostapd-stand-in");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] header = new byte[4];
            in.readFully(header);
            if (header[0] != 0x5A || header[1] != 0x5A || header[2] != 0 || header[3] == 0) {
                continue;
            }
            byte[] body = new byte[(header[3] & 255) + 1];
            in.readFully(body);
            int sum = header[3] & 255;
            for (int i = 0; i < body.length - 1; i++) {
                sum += body[i] & 255;
            }
            if ((byte) (255 - sum & 255) != body[body.length - 1]) {
                continue;
            }
            if (body[0] == 0) {
                serial = new String(body, 1, body.length - 2, StandardCharsets.US_ASCII);
                received.add("bind " + serial);
            } else if (body[0] == 5) {
                received.add("ask");
            } else {
                continue;
            }
            for (int i = 0; i < 200 && !answerWhen.getAsBoolean(); i++) {
                sleep();
            }
            out.write(frame(5, serial.getBytes(StandardCharsets.US_ASCII)));
            out.flush();
        }
    }

    private static byte[] frame(int cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = 0x5A;
        frame[1] = 0x5A;
        frame[3] = (byte) (payload.length + 1);
        frame[4] = (byte) cmd;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int sum = 0;
        for (int i = 3; i < frame.length - 1; i++) {
            sum += frame[i] & 255;
        }
        frame[frame.length - 1] = (byte) (255 - sum & 255);
        return frame;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
