package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.HashSet;

import app.handler.MessageHandler;
import app.hotspot.BackgroundTask;
import app.receiver.BroadcastDispatcher;
import channel.BluetoothDeviceFilter;

/**
 * A classic Bluetooth discovery for devices whose name the filter accepts. The receiver
 * (BroadcastDispatcher kind 7) posts to handler: what 0 an unbonded device found, 1 a bond
 * result, 2 the adapter turned off; the handler hands them to listener. Discovery restarts every
 * 12 s (BackgroundTask kind 7) until release.
 */
public final class BluetoothHolder {
    public final Context context;
    public final HashSet<String> seenAddresses = new HashSet<>();
    public final BluetoothDeviceFilter filter;
    public BluetoothBridge listener;
    public MessageHandler handler;
    public BroadcastDispatcher receiver;
    public volatile boolean scanning;

    public BluetoothHolder(Context context, BluetoothDeviceFilter filter, BluetoothBridge listener) {
        this.context = context;
        this.filter = filter;
        this.listener = listener;
    }

    public synchronized boolean start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        if (scanning) {
            return true;
        }
        seenAddresses.clear();
        handler = new MessageHandler(Looper.getMainLooper(), this);
        receiver = new BroadcastDispatcher(this, 7);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, intentFilter);
        scanning = true;
        new BackgroundTask(this, 7).run();
        return true;
    }

    /**
     * Stops the discovery and its receiver; the pending restart finds scanning false and stops.
     */
    public synchronized void release() {
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiver = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
