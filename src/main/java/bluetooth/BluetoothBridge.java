package bluetooth;

/**
 * Receives the results of a Bluetooth discovery (BluetoothHolder): devices found, bond results and
 * the adapter turning off.
 */
public interface BluetoothBridge {
}
