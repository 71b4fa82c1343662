/*
 * Holds one process-wide HostapdClient, created once when the class is first loaded, whose socket
 * and stream fields TcpChannel uses.
 */
package app.comm.channel;

import android.util.Log;

import app.hotspot.HostapdClient;

public abstract class SocketManagerHolder {

    public static final HostapdClient manager;

    static {
        HostapdClient client = new HostapdClient(1);
        Log.d("SocketManager", ">>>>>>>>>>Create SocketManager");
        manager = client;
    }
}
