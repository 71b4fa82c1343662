/*
 * Holds the one USB device state the app shares: the provider's attach and detach callbacks swap
 * the current UsbDevice and its UsbDeviceEx wrapper under a class-wide lock, then pass the event
 * on to the registered listeners. isReady is set by UsbSerialAdapter.open after a successful open
 * and gates writeBytes. stop clears it along with the wrapper.
 */
package app.comm.channel;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import app.usb.UsbDeviceListener;
import app.usb.UsbDeviceProvider;
import app.comm.CallbackAdapter;
import com.ralmezo.platform.UsbComm;

import java.util.concurrent.CopyOnWriteArrayList;

public final class UsbDeviceController implements UsbDeviceListener {

    /**
     * Receives forwarded attach and detach events. The list is raw-typed, so each element is cast
     * to UsbDeviceListener. It must be assigned before any event arrives, which UsbDeviceManager's
     * static block does.
     */
    public CopyOnWriteArrayList listeners;

    /**
     * Becomes true only when UsbSerialAdapter.open succeeds; stop and a failed open reset it.
     */
    public boolean isReady;

    public CallbackAdapter transport;
    public UsbDeviceEx kc501Device;
    public UsbDeviceProvider usbHost;
    public UsbDevice usbDevice;

    public void stop() {
        if (this.kc501Device != null) {
            Log.d("UsbDeviceManager", ">>>>>>>>>kc501Device 停止服务.....");
            this.kc501Device.stop();
            this.kc501Device = null;
        }
        this.isReady = false;
    }

    public boolean hasInterfaces() {
        // Logs when the device exposes zero interfaces, and returns true only for a non-null
        // device with at least one interface.
        if (usbDevice != null && this.usbDevice.getInterfaceCount() == 0) {
            Log.e("UsbDeviceManager", ">>>>>>>>>>>>当前设备getInterfaceCount为0 无法进行通讯,请拔插usb....");
        }
        if (this.usbDevice != null && this.usbDevice.getInterfaceCount() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onDeviceDetached(
        UsbDeviceProvider provider,
        UsbDevice device) {
        Log.d("UsbDeviceManager", ">>>>>>>>>>>>>>>>>USB设备关闭。。。");
        // Device fields change under the class lock, and listeners are notified only after it is
        // released.
        synchronized (UsbDeviceController.class) {
            stop();
            this.usbDevice = null;
            // State 1 is reported to UsbComm only when a transport is set.
            if (this.transport != null) {
                UsbComm.onStateChanged(1, null);
            }
        }
        for (Object item : listeners) {
            UsbDeviceListener l = (UsbDeviceListener) item;
            if (l != null) {
                l.onDeviceDetached(provider, device);
            }
        }
    }

    @Override
    public void onDeviceAttached(
        UsbDeviceProvider provider,
        UsbDevice device) {
        synchronized (UsbDeviceController.class) {
            Log.d("UsbDeviceManager", ">>>>>>>>>>>>>>>>>发现USB设备。。。。");
            this.usbDevice = device;
            // The new wrapper is not opened here and isReady is left unchanged;
            // UsbSerialAdapter.open does the opening.
            this.kc501Device = new UsbDeviceEx(this.usbHost, device);
        }
        for (Object item : listeners) {
            UsbDeviceListener listener = (UsbDeviceListener) item;
            if (listener != null) {
                listener.onDeviceAttached(provider, device);
            }
        }
    }

    public boolean writeBytes(byte[] data) {
        // Returns false without touching kc501Device unless ready. Sends use a 3000 ms timeout,
        // and a failure is logged with a stack trace.
        if (this.isReady) {
            boolean result = this.kc501Device.sendBytes(3000, data);
            if (!result) {
                Log.e("UsbDeviceManager", "................写入失败:\n" + new Throwable().toString());
            }
            return result;
        }
        return false;
    }
}
