package app.bluetooth3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

import app.receiver.BroadcastDispatcher;

/**
 * Hands the adapter, ACL, pairing and bond broadcasts (BroadcastDispatcher's last kind) to the
 * registered listeners.
 */
public final class HfpProfileManager {
    public static HfpProfileManager instance;

    public final Context context;
    public final CopyOnWriteArrayList<BluetoothConnectionListener> callbacks = new CopyOnWriteArrayList<>();
    public boolean logging;
    public final BroadcastDispatcher receiver;

    private HfpProfileManager(Context context) {
        this.context = context;
        receiver = new BroadcastDispatcher(this, 12);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.adapter.action.BLE_ACL_CONNECTED");
        filter.addAction("android.bluetooth.adapter.action.BLE_ACL_DISCONNECTED");
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new HfpProfileManager(app != null ? app : context);
        }
    }

    public void addCallback(BluetoothConnectionListener callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
}
