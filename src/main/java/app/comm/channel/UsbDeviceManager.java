/*
 * Creates the single UsbDeviceController when the class loads, gives it an empty listener list,
 * and exposes it statically so every caller shares it. init must run with a Context before attach
 * events arrive or open is called, because only init sets usbHost.
 */
package app.comm.channel;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class UsbDeviceManager {

    public static final UsbDeviceController manager;

    static {
        UsbDeviceController controller = new UsbDeviceController();
        Log.e("UsbDeviceManager", ">>>>>>>>>>>>Init UsbDeviceManager....");
        controller.listeners = new CopyOnWriteArrayList<>();
        manager = controller;
    }

    /**
     * Starts watching USB: the shared provider reports attach and detach to the controller.
     */
    public static void init(Context context) {
        UsbDeviceController controller = manager;
        controller.usbHost = UsbDeviceEx.getUsbProvider(context);
        controller.usbHost.listener = controller;
        controller.usbHost.start();
    }
}
