/*
 * Runs one deferred BLE step chosen by kind, mostly on the main thread through BleClient's
 * handler: 0 ends a scan, 1 checks a connection attempt after its timeout, 2 reports a failed
 * connection to BluetoothComm, and any other value reports success.
 */
package app.bluetooth2;

import android.os.Looper;

import com.ralmezo.platform.BluetoothComm;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ClientTask implements Runnable {

    public final int kind;
    public final BleClient client;

    public ClientTask(BleClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                client.stopScan2();
                break;
            }
            case 1: {
                // If either characteristic is still missing, the attempt has failed: the link is
                // dropped, and kind 2 runs on the main thread, directly when already on it.
                if (client.gatt == null
                        || client.writeChar == null
                        || client.notifyChar == null) {
                    if (client.adapter != null
                            && client.gatt != null) {
                        client.gatt.disconnect();
                        client.reset();
                    }
                    if (client.listener != null) {
                        ClientTask task = new ClientTask(client, 2);
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            task.run();
                        } else if (client.handler != null) {
                            client.handler.post(task);
                        }
                    }
                } else {
                    // Both characteristics are ready, so only the aborted flag is cleared and
                    // nothing is reported.
                    client.aborted = false;
                }
                break;
            }
            case 2: {
                if (client.listener.listener != null) {
                    IOException exception = new IOException("connection break");
                    // The listener's owner must be an AtomicBoolean for this cast, and the
                    // IOException is passed on as the cause of the failure.
                    BluetoothComm.onConnectFinished((AtomicBoolean) client.listener.listener.owner, false, exception);
                }
                break;
            }
            default: {
                if (client.listener.listener != null) {
                    BluetoothComm.onConnectFinished((AtomicBoolean) client.listener.listener.owner, true, null);
                }
                break;
            }
        }
    }
}
