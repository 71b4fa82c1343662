package channel;

import android.bluetooth.BluetoothDevice;

/**
 * Picks a Bluetooth device, e.g. by its name.
 */
public interface BluetoothDeviceFilter {
    boolean accept(BluetoothDevice device);
}
