package usb.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

/**
 * Bulk and control transfers of one opened USB serial device (CDC ACM or CH34x bridge).
 */
public final class UsbSerialDriver {
    public static final int CONTROL_TIMEOUT = 1000;

    public final String tag = "UsbSerialDriver";
    public UsbDevice usbDevice;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    /**
     * Control line state sent with request 34 (bit 0 DTR, bit 1 RTS).
     */
    public int status;

    public UsbSerialDriver(UsbDevice usbDevice, UsbDeviceConnection connection) {
        this.usbDevice = usbDevice;
        this.connection = connection;
    }

    /**
     * Claims the interfaces and takes the first bulk in and out endpoints.
     */
    public boolean open() {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface iface = usbDevice.getInterface(i);
            if (!connection.claimInterface(iface, true)) {
                Log.e(tag, "claimInterface failed: " + i);
                return false;
            }
            if (usbInterface == null) {
                usbInterface = iface;
            }
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = iface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (inEndpoint == null) {
                        inEndpoint = endpoint;
                    }
                } else if (outEndpoint == null) {
                    outEndpoint = endpoint;
                }
            }
        }
        return inEndpoint != null && outEndpoint != null;
    }

    /**
     * Class request to the first interface; without data the control line state goes as value.
     */
    public int sendControlRequest(int request, byte[] data) {
        int value = data == null ? status : 0;
        int index = usbInterface == null ? 0 : usbInterface.getId();
        return connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, request, value, index,
                data, data == null ? 0 : data.length, CONTROL_TIMEOUT);
    }

    public int sendClassRequest(int request, byte[] data) {
        int index = usbInterface == null ? 0 : usbInterface.getId();
        return connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, request, 0, index,
                data, data == null ? 0 : data.length, CONTROL_TIMEOUT);
    }

    /**
     * Vendor request without data (CH34x register writes).
     */
    public int controlOut(int request, int value, int index) {
        return connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, request,
                value, index, null, 0, CONTROL_TIMEOUT);
    }

    /**
     * Vendor read of args[0] with value args[1]; -1 when it fails.
     */
    public int checkState(String msg, int[] args) {
        byte[] buffer = new byte[2];
        int result = connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, args[0],
                args[1], 0, buffer, buffer.length, CONTROL_TIMEOUT);
        if (result < 0) {
            Log.e(tag, "Failed " + msg);
            return -1;
        }
        return result;
    }

    /**
     * Line coding: 4 bytes baud rate (little endian), 1 stop bit, no parity, 8 data bits.
     */
    public byte[] lineCodingBuffer() {
        return new byte[]{0, 0, 0, 0, 0, 0, 8};
    }

    /**
     * Drops the control lines.
     */
    public void reset() {
        status = 0;
        sendControlRequest(34, null);
    }

    /**
     * Drains what the device has queued on the bulk in endpoint.
     */
    public void flush() {
        byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
        while (connection.bulkTransfer(inEndpoint, buffer, buffer.length, 10) > 0) {
        }
    }

    /**
     * Sets the control lines (bit 0 DTR, bit 1 RTS).
     */
    public void setPinOut(int lines) {
        status = lines;
        sendControlRequest(34, null);
    }

    /**
     * 8 data bits, no parity, 1 stop bit: a CDC device takes it from the line coding, a CH34x
     * bridge from its line control register.
     */
    public void setParity() {
        if (UsbDeviceMatcher.isCdcDevice(usbDevice)) {
            return;
        }
        controlOut(154, 9496, 195);
    }

    /**
     * The link runs without flow control, which is the state a port opens in: nothing to send.
     */
    public void setFlowControl() {
    }

    public int read(byte[] buffer, int length, int timeout) {
        if (connection == null || inEndpoint == null) {
            return -1;
        }
        return connection.bulkTransfer(inEndpoint, buffer, Math.min(length, buffer.length), timeout);
    }
}
