package usb.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

/**
 * Tells the USB devices apart by vendor and product id: 0x28e9 is the diagnosis dongle, 0483:5740
 * the VCI reached over USB directly, 1a86 the CH34x serial bridges.
 */
public final class UsbDeviceMatcher {
    public static final int VID_DONGLE = 10473;
    public static final int VID_STM = 1155;
    public static final int PID_STM_VCP = 22336;

    private UsbDeviceMatcher() {
    }

    public static boolean isDiagnosisDongle(UsbDevice device) {
        return device != null && device.getVendorId() == VID_DONGLE;
    }

    public static boolean isDirectDiagnosisDevice(UsbDevice device) {
        return device != null && device.getVendorId() == VID_STM && device.getProductId() == PID_STM_VCP;
    }

    public static boolean isVciDevice(UsbDevice device) {
        return isDiagnosisDongle(device);
    }

    public static boolean isOtherVciDevice(UsbDevice device) {
        return isDirectDiagnosisDevice(device);
    }

    /**
     * True when one of the interfaces is of the CDC communication or CDC data class.
     */
    public static boolean isCdcDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int cls = device.getInterface(i).getInterfaceClass();
            if (cls == UsbConstants.USB_CLASS_COMM || cls == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }
}
