/*
 * Scans over BLE for a device whose name equals the app's package suffix, saves it as the last
 * Bluetooth device and tells the listeners. onStart cancels the scan by throwing when the model
 * has no BLE VCI, or when a saved device with that name prefix still resolves to a named device.
 * Otherwise it clears scanning and starts BleClient with this scanner as callback. onDeviceFound
 * and onScanFinished both stop the scanner and notify, and scanning ends true only when a matching
 * device was saved.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth2.BleClient;
import app.bluetooth2.ScanCallback;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import service.BaseDatabaseService;

public final class BleVciScanner extends BaseDatabaseService implements ScanCallback {

    public ArrayList listeners;
    public AppCore app;
    /**
     * Set false when a scan starts and true once a matching device is saved; onScanFinished leaves
     * it false.
     */
    public AtomicBoolean scanning;

    @Override
    public final void onStart() throws Exception {
        AppCore core = app;
        String oem = DeviceCompat.getPackageSuffix(core.context);
        // Both cancel paths throw rather than return, so the start itself fails instead of
        // finishing quietly.
        if (!core.settings.state.productInfo.getModelProfile().getBleVCI()) {
            Log.d("BLeVCIScanner", "ble scanning is not necessary.");
            throw new Exception("it is not ble vci,do not need scan,canceled.");
        } else {
            UserProfile.FavouriteBluetoothDevice lastDevice = core.settings.state.productInfo.getUserProfile().getLastBluetoothDevice();
            if (lastDevice != null) {
                // The saved device only needs to start with the suffix here, while onDeviceFound
                // requires an exact name match.
                if (lastDevice.getName().startsWith(oem)) {
                    String mac = lastDevice.getMac();
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
                    if (device != null) {
                        String name = device.getName();
                        // A saved MAC whose device still reports a non-empty name makes the scan
                        // unnecessary. A null or empty name falls through to scanning.
                        if (!TextUtils.isEmpty(name)) {
                            Log.d("BLeVCIScanner", "ble scanning is not necessary.");
                            throw new Exception("do not need scan,canceled.");
                        }
                    }
                }
            }
        }
        Log.d("BLeVCIScanner", "ble scanning ....");
        scanning.set(false);
        BleClient client = BleClient.getInstance();
        client.startScan(0, this);
    }

    @Override
    public final void onStop() {
        BleClient client = BleClient.getInstance();
        client.stopScan2();
    }

    public final void notifyListeners() {
        for (Object listener : listeners) {
            try {
                // Always ends in an exception, which is ignored.
                ((DiagnosticRunner) listener).getClass();
                throw null;
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public final void onDeviceFound(BluetoothDevice device) {
        ArrayList devices = new ArrayList();
        AppCore core = app;
        String oem = DeviceCompat.getPackageSuffix(core.context);
        // An empty suffix, a null device or an unnamed device is ignored, and the scan keeps
        // running.
        if (TextUtils.isEmpty(oem)) {
            return;
        }
        if (device == null) {
            return;
        }
        if (TextUtils.isEmpty(device.getName())) {
            return;
        }
        if (device.getName().equals(oem)) {
            UserProfile.FavouriteBluetoothDevice favourite = new UserProfile.FavouriteBluetoothDevice();
            favourite.setMac(device.getAddress());
            favourite.setName(device.getName());
            devices.add(favourite);
            // The match is stored and settings saved before stop() and notifyListeners, so
            // listeners run after the new last device is persisted.
            core.settings.state.productInfo.getUserProfile().setLastBluetoothDevice(favourite);
            core.settings.state.productInfo.getClass();
            SettingsStore.save();
            scanning.set(true);
            stop();
            notifyListeners();
        }
    }

    @Override
    public final void onScanFinished() {
        // Checks running, so a scan already stopped by onDeviceFound does not notify a second
        // time.
        if (running.get()) {
            stop();
            scanning.get();
            notifyListeners();
        }
    }

    public BleVciScanner(int state) {
        super(state);
    }
}
