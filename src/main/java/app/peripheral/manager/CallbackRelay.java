/*
 * Bridges transport events to one BleConnection. Packets and errors go to each Callback in the
 * peripheral's callbacks list. State changes go to setConnectionState only when the reported
 * address matches the peripheral's. When no callbacks are registered, packets and errors are
 * logged and dropped.
 */
package app.peripheral.manager;

import connection.DataPacket;
import connection.Packet;
import connection.TransportCallback;
import log.Logger2;

public final class CallbackRelay extends TransportCallback {

    public final BleConnection peripheral;

    public CallbackRelay(BleConnection peripheral) {
        super();
        this.peripheral = peripheral;
    }

    @Override
    public final void onPacket(DataPacket packet) {
        // The lock is held for the whole loop, so a slow callback delays every later one and
        // anything else waiting on callbackLock.
        synchronized (peripheral.callbackLock) {
            if ((null != peripheral.callbacks) && (!peripheral.callbacks.isEmpty())) {
                for (Callback rb : peripheral.callbacks) {
                    rb.onPacket(packet);
                }
            } else {
                Logger2.assertLogIf("no callback registered", true);
            }
        }
    }

    @Override
    public final void onStateChanged(int state, String ad) {
        // A null address is treated as the current device
        if ((null != ad) && (!ad.equals(peripheral.address))) {
            Logger2.verbose("device changed, just ignore here");
            return;
        }
        peripheral.setConnectionState(state);
    }

    @Override
    public final void onError(Packet packet) {
        synchronized (peripheral.callbackLock) {
            if ((null != peripheral.callbacks) && (!peripheral.callbacks.isEmpty())) {
                for (Callback rb : peripheral.callbacks) {
                    rb.onError(packet);
                }
            } else {
                Logger2.assertLogIf("no callback registered", true);
            }
        }
    }
}
