/*
 * Lazily created singleton that tracks one USB device and wraps it in a KC501DeviceEx for reads
 * and writes. init registers this object with a provider and starts it. The provider's enabled
 * callback stores the device and a new wrapper, and the disabled callback closes the wrapper and
 * reports state 1 to the client listener. connect needs the wrapper, so it succeeds only after an
 * enabled callback; on success it sets the Connected flag that each read and write checks first.
 * Both callbacks forward to one optional receiver.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;

import java.util.Arrays;
import java.util.Locale;

public class UsbDeviceManager implements UsbDeviceProvider.IUsbDeviceReceiver {
    private static final String TAG = "UsbDeviceManager";
    private static UsbDeviceManager usbDeviceManager;
    private Context context;//上下文
    /**
     * Set true only by connect, and cleared by connect failure, closeDevice and setDisConnected.
     */
    private boolean Connected;
    private IClientStateListener listener;
    //USB设备监听器.
    private UsbDeviceProvider.IUsbDeviceReceiver receiver;
    private UsbDevice currentUsbDevice;
    private UsbDeviceProvider usbDeviceProvider;
    private KC501DeviceEx kc501Device;
    private UsbDeviceConnection usbDeviceConnection;

    private UsbDeviceManager() {
        Log.e(TAG, ">>>>>>>>>>>>Init UsbDeviceManager....");
    }

    public static UsbDeviceManager getInstance() {
        if (usbDeviceManager == null) {
            usbDeviceManager = new UsbDeviceManager();
        }
        return usbDeviceManager;
    }

    /**
     * Must run before getUsbDevice or close, which use usbDeviceProvider without a null check.
     */
    public void init(Context context) {
        this.context = context;
        usbDeviceProvider = KC501DeviceEx.getKC501Provider(context);
        usbDeviceProvider.addListener(this);
        usbDeviceProvider.start();
    }

    /**
     * Keeps a single receiver; a later call replaces the earlier one.
     */
    public void addListener(UsbDeviceProvider.IUsbDeviceReceiver listener) {
        this.receiver = listener;
    }

    /**
     * check if has usb device exists.
     *
     * @return true if exists
     */
    public boolean hasUsbDevice() {
        // A device with zero interfaces counts as absent and is logged.
        if (null != currentUsbDevice
                && currentUsbDevice.getInterfaceCount() == 0) {
            Log.e(TAG, ">>>>>>>>>>>>当前设备getInterfaceCount为0 无法进行通讯,请拔插usb....");
        }
        return null != currentUsbDevice && currentUsbDevice.getInterfaceCount() > 0;
    }

    /**
     * Asks the provider only when no device is stored; a found device is cached, while a null
     * result makes the next call ask again.
     */
    public UsbDevice getUsbDevice() {
        if (null == currentUsbDevice) {
            currentUsbDevice = usbDeviceProvider.checkUsbDevice();
        }
        return currentUsbDevice;
    }

    /**
     * Returns false without changing state or notifying the listener when there is no wrapper or
     * start fails. Otherwise initDevice(115200) decides the result, ini8x runs only on success,
     * and the listener receives state 0 either way.
     */
    public boolean connect(String serialNo) {
        Log.d(TAG, "开始连接USB设备...");
        boolean isConnected = false;
        if (null != kc501Device
                && kc501Device.start()) {

            boolean openSuccessfull = kc501Device.initDevice(115200);
            if (openSuccessfull) {
                kc501Device.ini8x();
                Connected = isConnected = true;
                Log.e(TAG, "USB初始化成功。。。");
            } else {
                Log.e(TAG, "USB初始化失败。。。");
                isConnected = Connected = false;
            }
            if (null != listener) {
                listener.onDeviceState(0, null);
            }
        }
        return isConnected;
    }

    public UsbDeviceProvider getUsbDeviceProvider() {
        return usbDeviceProvider;
    }

    public KC501DeviceEx getKc501Device() {
        return kc501Device;
    }

    public int read(byte[] buffer, int offset, int length) {
        int read = -1;
        // Reads the field once into a local, so the null check and the call use the same wrapper
        // even if closeDevice clears the field meanwhile.
        KC501DeviceEx device = kc501Device;
        if (!Connected || null == device) {
            return read;
        }
        read = device.read(buffer, offset, length);
        return read;
    }

    public int read(byte[] temp, int pos, int count, int timeOut) {
        int read = -1;
        KC501DeviceEx device = kc501Device;
        if (!Connected || null == device) {
            return read;
        }
        read = device.read(temp, pos, count, timeOut);
        return read;
    }

    public byte[] read() {
        KC501DeviceEx device = kc501Device;
        if (!Connected || null == device) {
            // Returns an empty array, not null, when disconnected.
            return new byte[0];
        }
        byte[] temp = device.read();
        return temp;
    }

    private static void logs(String tag, byte[] inputBuf, int size) {
        if (inputBuf == null || inputBuf.length <= 0) {
            return;
        }

        StringBuilder mbin = new StringBuilder(inputBuf.length * 3);

        for (int i = 0; i < size; i++) {
            mbin.append(String.format(Locale.ENGLISH, "%02X ", inputBuf[i] & 0xFF));
        }

        Log.d(tag, mbin.toString());
    }

    public boolean write(byte[] buffer) {
        if (!Connected) {
            return false;
        }
        // Uses a default timeout of 1000.
        return write(buffer, 1000);
    }

    public boolean write(byte[] buffer, int timeOut) {
        KC501DeviceEx device = kc501Device;
        if (!Connected || null == device) {
            return false;
        }
        // Always writes the whole buffer from offset 0.
        boolean write = device.write(buffer, 0, buffer.length, timeOut);
        if (!write) {
            Log.e(TAG, "................写入失败:\n" + new Throwable().toString());
            return false;
        }
        return true;
    }

    /**
     * 批量写入 注意：每次写入不可超过此值。
     * */

    public boolean batchwrite(byte[] pBuffers, int timeOut) {
        if (pBuffers == null) {
            return false;
        }
        final int MAX_COUNT = 16 * 1024;

        boolean isSuccess = false;

        // Larger buffers go out in 16384-byte slices and stop at the first failed slice, after the
        // earlier slices have been sent. For example, 40000 bytes gives 2 full slices plus a
        // remainder of 7232, so div is 3: [0,16384), [16384,32768) and [32768,40000). Exactly
        // 16384 bytes takes the single-write branch.
        if (pBuffers.length > MAX_COUNT) {
            int div = pBuffers.length / MAX_COUNT;
            if (pBuffers.length % MAX_COUNT > 0) {
                div += 1;
            }
            for (int i = 0; i < div; i++) {
                int start = i * MAX_COUNT;
                int newSize = Math.min(start + MAX_COUNT, pBuffers.length);
                byte[] tempBuffers = Arrays.copyOfRange(pBuffers, start, newSize);

                if ((isSuccess = write(tempBuffers, timeOut)) == false) {
                    break;
                }
            }
        } else {
            isSuccess = write(pBuffers, timeOut);
        }
        return isSuccess;
    }

    public boolean batchwrite(byte[] pBuffers) {
        return batchwrite(pBuffers, 1000);
    }

    /**
     * Drops the wrapper, so connect keeps failing until the next enabled callback creates a new
     * one; always returns true.
     */
    public boolean closeDevice() {
        if (null != kc501Device) {
            Log.d(TAG, ">>>>>>>>>kc501Device 停止服务.....");
            kc501Device.stop();
            kc501Device = null;
        }
        Connected = false;
        return true;
    }

    /**
     * Also stops the provider, so no further callbacks arrive.
     */
    public boolean close() {
        //release KC501  device.
        closeDevice();
        //stop provider.
        usbDeviceProvider.stop();
        return true;
    }

    public boolean isConnected() {
        return Connected;
    }

    /**
     * Unlike closeDevice, keeps the wrapper and forgets only the device, so hasUsbDevice is false
     * and getUsbDevice asks the provider again.
     */
    public void setDisConnected() {
        Log.d(TAG, ">>>>>>>>>>>>>setDisConnected");
        Connected = false;
        currentUsbDevice = null;
    }

    /**
     * set client state listener.
     *
     * @param listener listener
     */
    public void setClientStateListener(IClientStateListener listener) {
        this.listener = listener;
    }


    @Override
    public void onUsbDeviceEnabled(UsbDeviceProvider sender, UsbDevice device) {
        // Both callbacks lock on the class object, so a device swap and a teardown cannot
        // interleave.
        synchronized (UsbDeviceManager.class) {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>发现USB设备。。。。");
            currentUsbDevice = device;
            kc501Device = new KC501DeviceEx(usbDeviceProvider, device);
            if (null != receiver) {
                receiver.onUsbDeviceEnabled(sender, device);
            }
        }
    }

    @Override
    public void onUsbDeviceDisabled(UsbDeviceProvider sender, UsbDevice device) {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>USB设备关闭。。。");
        // Closes the wrapper before it reports state 1 to the listener and forwards the event to
        // the receiver.
        synchronized (UsbDeviceManager.class) {
            closeDevice();
            currentUsbDevice = null;
            if (null != listener) {
                listener.onDeviceState(1, null);
            }
            if (null != receiver) {
                receiver.onUsbDeviceDisabled(sender, device);
            }
        }
    }
}
