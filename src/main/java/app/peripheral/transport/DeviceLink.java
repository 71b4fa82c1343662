/*
 * Abstract contract for a device link: connecting by address, reporting connection and busy state,
 * writing bytes on a numbered channel, reading bytes and verifying data.
 */
package app.peripheral.transport;

import app.dialog.CallbackAdapter;

public abstract class DeviceLink {
    public abstract boolean isConnected();

    public abstract boolean connect(String ad);

    public abstract String getAddress();

    public abstract boolean isBusy();

    public abstract int write(int channel, byte[] bytes);

    public abstract byte[] read();

    public abstract void setPosition(CallbackAdapter callback);

    public abstract boolean verify(byte[] data);
}
