package scan;

import android.bluetooth.BluetoothDevice;

public final class ScannedDevice {
    public final BluetoothDevice device;
    public final String name;
    public final int rssi;
    public final byte[] scanRecord;

    public ScannedDevice(BluetoothDevice device, String name, int rssi, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
