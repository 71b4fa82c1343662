package app.gatt;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GATT client link kept by the DFU adapter (device information reads) and the callbacks that
 * follow it.
 */
public final class GattClient {
    public BluetoothGatt gatt;
    public final CopyOnWriteArrayList<Object> callbacks = new CopyOnWriteArrayList<>();

    public void addCallback(Object callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Object callback) {
        callbacks.remove(callback);
    }

    public void disconnect() {
        BluetoothGatt gatt = this.gatt;
        this.gatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
