package scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import log.Logger2;

/**
 * Runs one LE scan with the settings' filters for the settings' period and hands each result to
 * the DeviceScanCallback.
 */
public class LeScanner {
    public final Context context;
    public ScanSettings2 settings;
    public final DeviceScanCallback callback;
    public volatile boolean scanning;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopRunnable = this::stopScan;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = settings != null ? settings.address : null;
            if (address != null && !address.equals(result.getDevice().getAddress())) {
                return;
            }
            byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            callback.onDeviceFound(new ScannedDevice(result.getDevice(), name, result.getRssi(), record));
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger2.info("scan failed: " + errorCode);
            stopScan();
        }
    };

    public LeScanner(Context context, ScanSettings2 settings, DeviceScanCallback callback) {
        this.context = context;
        this.settings = settings;
        this.callback = callback;
    }

    private BluetoothLeScanner leScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    public synchronized boolean startScan() {
        BluetoothLeScanner scanner = leScanner();
        if (scanner == null) {
            Logger2.info("BluetoothLeScanner not available");
            return false;
        }
        if (scanning) {
            scanner.stopScan(scanCallback);
        }
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(settings != null ? settings.scanFilters : new ArrayList<>(), scanSettings, scanCallback);
        scanning = true;
        callback.onStateChanged(1);
        handler.removeCallbacks(stopRunnable);
        if (settings != null && settings.scanPeriod > 0) {
            handler.postDelayed(stopRunnable, settings.scanPeriod);
        }
        return true;
    }

    public synchronized boolean stopScan() {
        handler.removeCallbacks(stopRunnable);
        if (!scanning) {
            return true;
        }
        scanning = false;
        BluetoothLeScanner scanner = leScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        callback.onStateChanged(0);
        return true;
    }

    public void close() {
        stopScan();
    }
}
