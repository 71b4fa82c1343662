/*
 * Bundles the search request, port 9876 and a UDP socket bound to any free local port. If creating
 * the socket fails, the error is printed and socket stays null.
 */
package app.hotspot;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.logging.Logger;

public final class BroadcastSender {
    public final BroadcastRequest request;
    public final int port;

    public DatagramSocket socket;

    public BroadcastSender() {
        Logger.getLogger(BroadcastSender.class.getName());
        request = new BroadcastRequest();
        port = 9876;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }
}
