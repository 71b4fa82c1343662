/*
 * Abstract base for Bluetooth scanners: the constructor reads the feature flag and gets the
 * adapter from a factory, subclasses supply start and stop, and the scanning state and callback
 * fields are public for other code to set.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.peldatix.MultiRoleAdapter;

import app.scan.ScanSettings2;

import app.config.FeatureFlags;

import app.adapter.BluetoothAdapterFactory;

public abstract class BluetoothScannerBase {

    public final BluetoothAdapter bluetoothAdapter;

    public boolean scanning;

    public final boolean enabled;

    public ScanSettings2 scanCallback;

    public MultiRoleAdapter callbackHolder;

    public abstract boolean startScan(ScanSettings2 settings);

    public abstract boolean stopScan();

    public BluetoothScannerBase(Context context) {
        // The flag is copied once, so a later change to FeatureFlags.enabled does not reach a
        // scanner that already exists.
        this.enabled = FeatureFlags.enabled;
        this.bluetoothAdapter = BluetoothAdapterFactory.getAdapter(context);
    }

}
