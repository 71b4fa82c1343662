/*
 * Base callback with empty default methods, so a subclass handles only the device found or lost
 * events it cares about.
 */
package app.bluetooth3;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothDeviceListener {
    public void onDeviceFound(BluetoothDevice bt, int code) {
    }
    public void onDeviceLost(BluetoothDevice bt, int code) {
    }
}
