/*
 * Base callback whose methods do nothing, so a subclass overrides only the connection events it
 * needs.
 */
package app.bluetooth3;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothConnectionListener {

    public void onStateChanged(int state) {
    }

    public void onDeviceBonded(BluetoothDevice device, int code) {
    }
}
