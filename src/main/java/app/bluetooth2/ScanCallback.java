/*
 * Caller-side listener for BLE scans: each device found and the end of the scan.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;

public interface ScanCallback {

    /**
     * 发现设备
     */
    void onDeviceFound(BluetoothDevice device);

    /**
     * 扫描结束
     */
    void onScanFinished();

}
