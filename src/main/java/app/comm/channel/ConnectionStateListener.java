package app.comm.channel;

/**
 * Marks the channel that BluetoothComm reports its link state to (setStateListener).
 */
public interface ConnectionStateListener {
}
