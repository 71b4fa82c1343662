package usb.serial;

/**
 * Told about each chunk the KC501 reader receives.
 */
public interface UsbSerialCallback {
    void onDataReceived(byte[] data, int length);
}
