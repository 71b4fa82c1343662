package bluetooth.dfu;

import app.peripheral.manager.BleConnection;
import app.peripheral.manager.Callback;
import connection.DataPacket;

/**
 * Events of the DFU adapter's SPP link: packets go to the adapter, and a connect or disconnect
 * wakes the connect waiting on its lock. Kind 2 is the adapter's own listener.
 */
public final class SettingsListener extends Callback {
    public final BluetoothDfuAdapter adapter;
    public final int kind;

    public SettingsListener(BluetoothDfuAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void onPacket(DataPacket packet) {
        adapter.handlePacket(packet);
    }

    @Override
    public void onConnected(BleConnection peripheral, boolean connected) {
        synchronized (adapter.lock) {
            adapter.lock.notifyAll();
        }
    }
}
