/*
 * Adapts the legacy LE scan callback: every result goes to the LeScanner payload of the owner's
 * current callback holder, or only to an assert log when no holder is set.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.peldatix.MultiRoleAdapter;

import app.scan.LeScanner;

import log.Logger2;

public final class LeScanCallbackAdapter implements BluetoothAdapter.LeScanCallback {

    public final AdapterLeScanner owner;

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The holder is read fresh on each result, so swapping owner.callbackHolder redirects the
        // results that follow.
        MultiRoleAdapter holder = this.owner.callbackHolder;
        if (null != holder) {
            ((LeScanner) holder.payload).onDeviceFound(device, rssi, scanRecord);
        } else {

            Logger2.assertLogIf("notifyLeScan, no listeners register", false);
        }
    }

    public LeScanCallbackAdapter(AdapterLeScanner owner) {
        this.owner = owner;
    }
}
