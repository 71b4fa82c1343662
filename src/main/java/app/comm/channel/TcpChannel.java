/*
 * A Connection that keeps its TCP state in the shared HostapdClient. The socket field holds the
 * Socket, address holds its InputStream and owner holds its OutputStream. open parses "host:port",
 * then reuses a matching live socket or replaces it. open reports success to the listener with
 * code 0 and a connect IOException with code 1. read and write use the stored streams and report
 * IO failures with code 1. close is delegated to the shared client.
 */
package app.comm.channel;

import android.text.TextUtils;
import android.util.Log;

import app.hotspot.HostapdClient;

import vci.detect.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class TcpChannel extends Connection {

    public TcpChannel() {

    }

    @Override
    public final void close() {
        SocketManagerHolder.manager.close();
    }

    @Override
    public final  boolean isConnected() {
        // Connected means a socket exists and reports isConnected.
        Socket socket = (Socket) SocketManagerHolder.manager.socket;
        return socket != null && socket.isConnected();
    }

    @Override
    public final boolean open(String str) {
        HostapdClient manager = SocketManagerHolder.manager;
        boolean connected = false;
        if (!TextUtils.isEmpty(str)) {
            // expected form: host:port
            String[] parts = str.split(":");
            // Only parts[0] (host) and parts[1] (port) are used, so extra ":" segments are
            // ignored.
            if (parts != null && parts.length >= 2) {
                Socket socket = (Socket) manager.socket;
                connect:
                {
                    if (socket != null && socket.isConnected() && ((Socket) manager.socket).getInetAddress() != null) {
                        // A live socket to the same host and port is reused. Any other live socket
                        // is closed before the reconnect.
                        InetSocketAddress remote = (InetSocketAddress) ((Socket) manager.socket).getRemoteSocketAddress();
                        // The host may match either the resolved host string or the numeric
                        // address. The port is compared as text, for example "8080" against port
                        // 8080.
                        if (remote != null
                                && (parts[0].equals(remote.getHostString())
                                        || parts[0].equals(((Socket) manager.socket).getInetAddress().getHostAddress()))
                                && String.valueOf(remote.getPort()).equals(parts[1])) {
                            Log.d("SocketManager", "socket已经连接...");
                            // Leaving the block skips reconnecting and falls through to connected
                            // = true.
                            break connect;
                        }
                        // A live socket to a different endpoint is closed here, before the new
                        // port is parsed.
                        manager.close();
                    }
                    int port;
                    try {
                        // A non-numeric port returns false. Any previous socket has already been
                        // closed at this point.
                        port = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                        return connected;
                    }
                    try {
                        // A new Socket replaces the stored one, with keep-alive on and a 5000 ms
                        // connect timeout.
                        manager.socket = new Socket();
                        InetSocketAddress address = new InetSocketAddress(parts[0], port);
                        ((Socket) manager.socket).setKeepAlive(true);
                        ((Socket) manager.socket).connect(address, 5000);
                        // The streams are stored in the address and owner fields, which read and
                        // write cast back.
                        manager.address = ((Socket) manager.socket).getInputStream();
                        manager.owner = ((Socket) manager.socket).getOutputStream();
                        // Code 0 with no exception signals a successful connect to the listener.
                        SocketManagerHolder.manager.listener.onError(0, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        SocketManagerHolder.manager.listener.onError(1, e);
                        return connected;
                    }
                }
                connected = true;
            }
        }
        return connected;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) {
        return 0;
    }

    @Override
    public final int read(byte[] buffer) {
        HostapdClient manager = SocketManagerHolder.manager;
        Socket socket = (Socket) manager.socket;
        int count = -1;
        if (socket != null && socket.isConnected()) {
            try {
                count = ((InputStream) manager.address).read(buffer, 0, 32);
            } catch (IOException e) {
                e.printStackTrace();
                SocketManagerHolder.manager.listener.onError(1, e);
            }
        }
        return count;
    }

    @Override
    public final boolean write(byte[] buffer) {
        HostapdClient manager = SocketManagerHolder.manager;
        Socket socket = (Socket) manager.socket;
        boolean written = false;
        if (socket != null && socket.isConnected() && buffer != null && buffer.length != 0) {
            OutputStream output = (OutputStream) manager.owner;
            if (output != null) {
                try {
                    output.write(buffer);
                    ((OutputStream) manager.owner).flush();
                    written = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    SocketManagerHolder.manager.listener.onError(1, e);
                }
            }
        }
        return written;
    }
}
