package app.comm.channel;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class UsbDeviceManager {

    /**
     * One controller shared by all users; its listener list is set before it is published.
     */
    public static final UsbDeviceController manager;

    static {
        UsbDeviceController controller = new UsbDeviceController();
        Log.e("UsbDeviceManager", ">>>>>>>>>>>>Init UsbDeviceManager....");
        controller.listeners = new CopyOnWriteArrayList<>();
        manager = controller;
    }
}
