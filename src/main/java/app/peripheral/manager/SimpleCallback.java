/*
 * Shared listener that asks the peripheral for its handler when state 2 is reported and on every
 * connect or disconnect event; other states are ignored.
 */
package app.peripheral.manager;

public final class SimpleCallback extends Callback {
    @Override
    public final void onStateChanged(BleConnection peripheral, int i) {
        if (i == 2) {
            peripheral.getHandler();
        }
    }

    @Override
    public final void onConnected(BleConnection peripheral, boolean connected) {
        if (connected) {
            peripheral.getHandler();
        } else {
            peripheral.getHandler();
        }
    }
}
