/*
 * Base with empty handlers, so subclasses override only the connection-state or received-data
 * events they need.
 */
package com.realsil.sdk.core.bluetooth.connection;

import app.gatt.GattClient;

public abstract class BluetoothCallback {
    public void onConnectionStateChanged(GattClient client, int status, int newState) {
    }

    public void onDataReceived(byte[] data) {
    }

    public BluetoothCallback() {
    }
}
