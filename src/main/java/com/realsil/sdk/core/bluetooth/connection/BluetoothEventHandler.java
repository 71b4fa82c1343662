/*
 * One listener class whose behaviour is chosen by eventType, with owner cast to the object that
 * type expects. For bond changes, type 1 serves a BluetoothDfuAdapter, type 2 serves a
 * BleConnection, and type 0 ignores the event. For adapter state changes, only type 3 acts, on a
 * BaseService. The owner must be of the class its type expects, because it is cast without a
 * check.
 */
package com.realsil.sdk.core.bluetooth.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.bluetooth3.A2dpHelper;
import app.bluetooth3.BluetoothConnectionListener;
import bluetooth.dfu.BluetoothDfuAdapter;
import base.BaseService;
import log.Logger2;
import app.peripheral.manager.BleConnection;
import app.comm.ConnectTask;

import java.util.Iterator;
import java.util.Locale;

public final class BluetoothEventHandler extends BluetoothConnectionListener {
    public final int eventType;
    public final Object owner;

    public BluetoothEventHandler(Object owner, int eventType) {
        this.eventType = eventType;
        this.owner = owner;
    }

    @Override
    public void onDeviceBonded(BluetoothDevice bluetoothDevice, int state) {
        switch (eventType) {
            case 0: {
                // BluetoothClient does not react to bond state changes
                return;
            }
            case 1:
                final BluetoothDfuAdapter bluetoothDfuAdapter = (BluetoothDfuAdapter) owner;
                final BluetoothDevice device = bluetoothDfuAdapter.device;
                // Only events for the device the adapter is working with are handled; events for
                // any other device just log a mismatch.
                if (device != null && device.equals(bluetoothDevice)) {
                    switch (state) {
                        case BluetoothDevice.BOND_NONE:
                            Logger2.assertLogIf("BOND_NONE", bluetoothDfuAdapter.debugLog);
                            // Both BOND_NONE and BOND_BONDED end a pending bond, but only while
                            // pendingState equals pendingBase combined with 0x14 by bitwise OR;
                            // BOND_BONDING only logs.
                            if (bluetoothDfuAdapter.pendingState == (bluetoothDfuAdapter.pendingBase | 0x14)) {
                                bluetoothDfuAdapter.finishPendingBond();
                            }
                            return;
                        case BluetoothDevice.BOND_BONDING:
                            Logger2.assertLogIf("BOND_BONDING", bluetoothDfuAdapter.debugLog);
                            return;
                        case BluetoothDevice.BOND_BONDED:
                            Logger2.assertLogIf("BOND_BONDED", bluetoothDfuAdapter.verboseLog);
                            if (bluetoothDfuAdapter.pendingState == (bluetoothDfuAdapter.pendingBase | 0x14)) {
                                bluetoothDfuAdapter.finishPendingBond();
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                Logger2.assertLogIf("bonded device not match with current device", bluetoothDfuAdapter.debugLog);
                return;
            case 2:
                String address = ((BleConnection) this.owner).address;
                // Events for other addresses are ignored, as are all events while the connection
                // has no address.
                if (address != null && address.equals(bluetoothDevice.getAddress())) {
                    Object[] args = new Object[2];
                    // Both states are logged, in hex and in decimal; for example a connected A2DP
                    // profile on a bonded device logs a2dpState=0x02, bondState=12.
                    int a2dpState = A2dpHelper.instance.getConnectionState(BluetoothProfile.A2DP, ((BleConnection) this.owner).address);
                    int bondState = bluetoothDevice.getBondState();
                    args[0] = Integer.valueOf(a2dpState);
                    args[1] = Integer.valueOf(bondState);
                    Logger2.assertLog(String.format(Locale.US, "a2dpState=0x%02X, bondState=%d", args));
                    // Wakes threads waiting on the connection's lock: always when bonded, and on
                    // BOND_NONE only while the connection state is 1.
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        synchronized (((BleConnection) this.owner).lock) {
                            ((BleConnection) this.owner).lock.notifyAll();
                        }
                    } else if (bondState == BluetoothDevice.BOND_NONE) {
                        synchronized (((BleConnection) this.owner).lock) {
                            if (((BleConnection) this.owner).state == 1) {
                                ((BleConnection) this.owner).lock.notifyAll();
                            }
                        }
                    }
                    // The flag is cleared before posting, so the automatic A2DP connect is
                    // scheduled at most once each time the flag is set; the ConnectTask runs on
                    // the main looper after 1000 ms.
                    if (bondState == BluetoothDevice.BOND_BONDED && ((BleConnection) this.owner).autoConnectOnPair && a2dpState != BluetoothProfile.STATE_CONNECTED) {
                        Logger2.verbose("auto connect a2dp when paired");
                        String connectAddress = ((BleConnection) this.owner).address;
                        ((BleConnection) this.owner).autoConnectOnPair = false;
                        if (connectAddress != null) {
                            try {
                                new Handler(Looper.getMainLooper()).postDelayed(new ConnectTask(connectAddress, 2), 1000);
                            } catch (Exception e) {
                                Logger2.info(e.toString());
                            }
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onStateChanged(int state) {
        switch (this.eventType) {
            case 3:
                // This cleanup runs only on API 29 and later.
                if (state == BluetoothAdapter.STATE_OFF && Build.VERSION.SDK_INT >= 29) {
                    final BaseService baseService = (BaseService) this.owner;
                    // A null or empty client set returns without doing anything.
                    if (baseService.clientAddresses != null && !baseService.clientAddresses.isEmpty()) {
                        Logger2.verboseIf("Bluetooth is turned off, disconnect all client connections", baseService.verboseLog);
                        Iterator<String> iterator = baseService.clientAddresses.iterator();
                        while (iterator.hasNext()) {
                            String clientAddress = iterator.next();
                            BluetoothGatt bluetoothGatt = baseService.getGatt(clientAddress);
                            // Only clients that are still connected are marked disconnected and
                            // torn down, each with GATT_SUCCESS and STATE_DISCONNECTED passed as
                            // the status and the new state.
                            if (baseService.isGattConnected(clientAddress)) {
                                baseService.connectionStates.put(clientAddress, BluetoothProfile.STATE_DISCONNECTED);
                                baseService.disconnectGatt(clientAddress, bluetoothGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
}
