/*
 * Abstract byte transport that is opened from a string, reads into buffers, writes byte arrays,
 * reports whether it is connected and closes.
 */
package vci.detect;

public abstract class Connection {
    public abstract int read(byte[] buffer, int offset, int length);

    public abstract boolean isConnected();

    public abstract void close();

    public abstract int read(byte[] buffer);

    public abstract boolean write(byte[] data);

    public abstract boolean open(String string);
}
