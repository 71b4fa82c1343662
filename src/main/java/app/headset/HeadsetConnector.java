package app.headset;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;

/**
 * Starts the HFP connection of a device through the bound headset proxy.
 */
public final class HeadsetConnector {
    private HeadsetConnector() {
    }

    public static boolean connect(BluetoothHeadset headset, BluetoothDevice device) {
        if (headset == null || device == null) {
            return false;
        }
        return headset.connect(device);
    }
}
