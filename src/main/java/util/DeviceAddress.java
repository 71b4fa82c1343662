package util;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

/**
 * Bluetooth device addresses: building one from bytes, and writing one into logs with its first
 * four bytes hidden.
 */
public final class DeviceAddress {

    private DeviceAddress() {
    }

    /** "AA:BB:CC:DD:EE:FF" becomes "**:**:**:**:EE:FF"; other text is returned as it is. */
    public static String formatAddress(String address) {
        if (address == null || address.length() != 17) {
            return address;
        }
        return "**:**:**:**:" + address.substring(12);
    }

    /** The device's name and its address as formatAddress writes it. */
    public static String formatDevice(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        return device.getName() + "(" + formatAddress(device.getAddress()) + ")";
    }

    /**
     * The address of the first six bytes, upper case with colons; reversed takes them from the
     * sixth to the first. Null when fewer than six bytes are given.
     */
    public static String fromBytes(byte[] data, boolean reversed) {
        if (data == null || data.length < 6) {
            return null;
        }
        StringBuilder builder = new StringBuilder(17);
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(String.format(Locale.US, "%02X", data[reversed ? 5 - i : i] & 0xFF));
        }
        return builder.toString();
    }
}
