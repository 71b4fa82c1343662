package usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * One USB VCI port: either the device's bulk endpoints (driver) or its tty node (portHolder).
 */
public final class UsbSerialPort {
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbManager usbManager;
    public UsbSerialDriver driver;
    public SerialPortHolder portHolder;
    public boolean opened;
    /**
     * True when the port goes through the tty node instead of the bulk endpoints.
     */
    public boolean useSerialPort;
    /**
     * Set once the line (baud rate, parity, control lines) has been configured.
     */
    public boolean configured;

    /**
     * Opens the bulk endpoints of the device over the connection opened by UsbDeviceEx.
     */
    public boolean openUsb() {
        if (device == null || connection == null) {
            return false;
        }
        driver = new UsbSerialDriver(device, connection);
        return driver.open();
    }

    /**
     * Reads at most length bytes; -1 when the port is not open or the read fails.
     */
    public int read(byte[] buffer, int length, int timeout) {
        if (!opened) {
            return -1;
        }
        if (useSerialPort) {
            try {
                InputStream input = portHolder.serialPort.getInputStream();
                long start = System.currentTimeMillis();
                while (input.available() == 0) {
                    if (System.currentTimeMillis() - start >= timeout) {
                        return 0;
                    }
                    Thread.sleep(5);
                }
                return input.read(buffer, 0, Math.min(length, buffer.length));
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return driver == null ? -1 : driver.read(buffer, length, timeout);
    }
}
