package bluetooth;

import android.bluetooth.le.ScanResult;

import java.util.List;

import app.bluetooth2.ScanCallback;

/**
 * LE scan callback of BleClient; each device found is handed to callback (an
 * app.bluetooth2.ScanCallback).
 */
public final class BleScanCallback extends android.bluetooth.le.ScanCallback {
    public Object callback;

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (callback != null && result != null && result.getDevice() != null) {
            ((ScanCallback) callback).onDeviceFound(result.getDevice());
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            onScanResult(0, result);
        }
    }
}
