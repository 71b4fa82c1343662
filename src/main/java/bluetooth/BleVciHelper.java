package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import app.receiver.BroadcastDispatcher;
import channel.BluetoothDeviceFilter;

import java.util.ArrayList;
import java.util.Set;

/**
 * Finds the bonded VCI devices and keeps the connected one; the RPC service registers its
 * receiver (BroadcastDispatcher type 6), which updates connectedDevice.
 */
public final class BleVciHelper {
    /**
     * The shared helper, built by getInstance.
     */
    public static BleVciHelper instance;

    public final Context context;
    public BluetoothDevice connectedDevice;
    public BroadcastDispatcher receiver;
    public boolean registered;

    private BleVciHelper(Context context) {
        this.context = context;
    }

    public static synchronized BleVciHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BleVciHelper(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Turns the adapter on when it is off, so the next detection pass can reach the VCI.
     */
    public static void prepare() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e("BleVciHelper", "bluetooth not supported");
            return;
        }
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /**
     * The bonded devices; empty without an adapter.
     */
    public static ArrayList<BluetoothDevice> getBondedDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return devices;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            devices.addAll(bonded);
        }
        return devices;
    }

    /**
     * The bonded device with this address, or null.
     */
    public static BluetoothDevice findDevice(String mac) {
        if (mac == null) {
            return null;
        }
        for (BluetoothDevice device : getBondedDevices()) {
            if (mac.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    /**
     * The first bonded device the filter accepts, or null.
     */
    public static BluetoothDevice findDevice(BluetoothDeviceFilter filter) {
        for (BluetoothDevice device : getBondedDevices()) {
            if (filter.accept(device)) {
                return device;
            }
        }
        return null;
    }

    /**
     * The device for a valid address, bonded or not; null without an adapter or for a malformed
     * address.
     */
    public static BluetoothDevice getRemoteDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }
}
