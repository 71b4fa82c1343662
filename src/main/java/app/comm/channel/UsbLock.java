package app.comm.channel;

/**
 * Its class object is the monitor that guards the KC501 read buffer between the reader thread and
 * readInto.
 */
public final class UsbLock {
    private UsbLock() {
    }
}
