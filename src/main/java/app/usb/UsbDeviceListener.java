/*
 * Callbacks for a USB device being attached to or detached from a UsbDeviceProvider.
 */
package app.usb;

import android.hardware.usb.UsbDevice;

public interface UsbDeviceListener {

    void onDeviceAttached(UsbDeviceProvider provider, UsbDevice device);

    void onDeviceDetached(UsbDeviceProvider provider, UsbDevice device);
}
