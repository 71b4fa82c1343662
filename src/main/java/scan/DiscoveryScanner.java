package scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * The LE scanner a DeviceConnectTask looks for its device with. It also takes the results of a
 * classic discovery, which a BroadcastDispatcher of kind 1 passes on: the discovery state (2
 * started, 3 finished) and each device found, handed to the same callback.
 */
public final class DiscoveryScanner extends LeScanner {
    /** The classic discovery's state: 2 while discovering, 3 once finished. */
    public volatile int state;

    public DiscoveryScanner(Context context, ScanSettings2 settings, DeviceScanCallback callback) {
        super(context, settings, callback);
    }

    public void onDiscoveryState(int state) {
        this.state = state;
        callback.onStateChanged(state);
    }

    /** A device of the classic discovery; its address must match the settings' one, if any. */
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String address = settings != null ? settings.address : null;
        if (address != null && !address.equals(device.getAddress())) {
            return;
        }
        callback.onDeviceFound(new ScannedDevice(device, device.getName(), rssi, scanRecord));
    }
}
