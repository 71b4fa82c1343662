package base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ble.BaseProcessor;
import log.Logger2;

/**
 * Shared GATT client manager: one BluetoothGatt per address, whose events are handed to every
 * callback registered for that address.
 */
public class BaseService {
    public final Context context;
    public BluetoothAdapter bluetoothAdapter;
    public boolean debugEnabled;
    public boolean verboseLog;
    /** address -> callbacks that get this address's GATT events */
    public HashMap<String, List<BaseProcessor>> callbackMap = new HashMap<>();
    public final HashMap<String, BluetoothGatt> gattMap = new HashMap<>();
    /** address -> last connection state (BluetoothProfile.STATE_*) */
    public final HashMap<String, Integer> connectionStates = new HashMap<>();
    public final List<String> clientAddresses = new ArrayList<>();

    public BaseService(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public final synchronized boolean connect(String address, int transport, BaseProcessor callback) {
        if (bluetoothAdapter == null || address == null) {
            Logger2.info("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        BluetoothDevice device;
        try {
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Logger2.warn(e.toString());
            return false;
        }
        List<BaseProcessor> callbacks = callbackMap.get(address);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            callbackMap.put(address, callbacks);
        }
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt != null && isGattConnected(address)) {
            // Already connected: the new callback learns it at once.
            if (callback != null) {
                callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
            return true;
        }
        if (gatt != null) {
            gatt.close();
        }
        connectionStates.put(address, BluetoothProfile.STATE_CONNECTING);
        gatt = Build.VERSION.SDK_INT >= 23
                ? device.connectGatt(context, false, gattCallback, transport)
                : device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            connectionStates.put(address, BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }
        gattMap.put(address, gatt);
        if (!clientAddresses.contains(address)) {
            clientAddresses.add(address);
        }
        return true;
    }

    public final synchronized BluetoothGatt getBluetoothGatt(String address) {
        return gattMap.get(address);
    }

    public final BluetoothGatt getGatt(String address) {
        return getBluetoothGatt(address);
    }

    public final synchronized boolean isGattConnected(String address) {
        Integer state = connectionStates.get(address);
        return state != null && state == BluetoothProfile.STATE_CONNECTED;
    }

    /** Ends a connect attempt: a connection that did not come up is not kept. */
    public final synchronized void finishConnecting(String address) {
        if (!isGattConnected(address)) {
            connectionStates.put(address, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** Closes the connection; closeClient also drops the callbacks registered for it. */
    public final synchronized void close(String address, boolean closeClient) {
        BluetoothGatt gatt = gattMap.remove(address);
        if (gatt != null) {
            gatt.close();
        }
        connectionStates.put(address, BluetoothProfile.STATE_DISCONNECTED);
        clientAddresses.remove(address);
        if (closeClient) {
            callbackMap.remove(address);
        }
    }

    public final void disconnectGatt(String address, BluetoothGatt gatt, int status, int newState) {
        if (gatt != null) {
            gatt.disconnect();
        }
        for (BaseProcessor callback : callbacksOf(address)) {
            callback.onConnectionStateChange(gatt, status, newState);
        }
    }

    private synchronized List<BaseProcessor> callbacksOf(String address) {
        List<BaseProcessor> callbacks = callbackMap.get(address);
        return callbacks == null ? new ArrayList<>() : new ArrayList<>(callbacks);
    }

    /** Hands each GATT event to the callbacks registered for the device's address. */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            synchronized (BaseService.this) {
                connectionStates.put(address, status == BluetoothGatt.GATT_SUCCESS ? newState : BluetoothProfile.STATE_DISCONNECTED);
            }
            for (BaseProcessor callback : callbacksOf(address)) {
                callback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BaseProcessor callback : callbacksOf(gatt.getDevice().getAddress())) {
                callback.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BaseProcessor callback : callbacksOf(gatt.getDevice().getAddress())) {
                callback.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BaseProcessor callback : callbacksOf(gatt.getDevice().getAddress())) {
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (BaseProcessor callback : callbacksOf(gatt.getDevice().getAddress())) {
                callback.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            for (BaseProcessor callback : callbacksOf(gatt.getDevice().getAddress())) {
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            for (BaseProcessor callback : callbacksOf(gatt.getDevice().getAddress())) {
                callback.onMtuChanged(gatt, mtu, status);
            }
        }
    };
}
