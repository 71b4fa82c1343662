/*
 * Base listener for peripheral events with empty default methods, so subclasses override only the
 * events they need.
 */
package app.peripheral.manager;

import connection.DataPacket;
import connection.Packet;

public abstract class Callback {

    public void onPacket(DataPacket packet) {
    }

    public void onStateChanged(BleConnection peripheral, int i) {
    }

    public void onError(Packet packet) {
    }

    public void onConnected(BleConnection peripheral, boolean connected) {
    }
}
