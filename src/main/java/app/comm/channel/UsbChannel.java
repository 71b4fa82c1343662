/*
 * A USB variant of the VCI channel. The constructor sets type 8 and the name "USB" and registers
 * this object as the UsbComm state listener. onStart connects USB through MyExport, selects it,
 * and runs the inherited initVci. If initVci fails, onStart clears the ready flag and device of
 * UsbDeviceManager's controller, so detectVci reconnects next time. An error with code 1 clears
 * the running flag, closes USB and notifies listeners.
 */
package app.comm.channel;

import android.content.Context;
import android.util.Log;

import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.UsbComm;

import vci.detect.ErrorListener;

/**
 * usb 初始化
 */
public final class UsbChannel extends VciChannel implements ErrorListener {

    public UsbChannel(Context ctx) {
        super(ctx);
        // Overrides the type 1 that the VciChannel constructor sets.
        type = 8;
        UsbComm.setStateListener(this);

        name = "USB";
    }

    @Override
    public final void onError(int code, Exception e) {
        // Only code 1 counts as a failure, and other codes are ignored. The running flag is
        // cleared before closing and notifying.
        if (code == 1) {
            clearRunning();
            onStop();
            notifyStopped(e);
        }
    }

    @Override
    public final boolean isRunning(boolean isInitVCI) {
        if (!running.get()) return false;
        Log.e("---->", "USBLegacyVCIChannel.isAvailable.initializeVCI " + isInitVCI);
        if (isInitVCI) {
            MyExport.setComm(MyExport.COMM_TYPE_USB);
            return initVci();

        } else if (MyExport.initConnect(MyExport.COMM_TYPE_USB, name)) MyExport.setComm(MyExport.COMM_TYPE_USB);

        return true;
    }

    @Override
    public final void onStop() {
        clearRunning();
        MyExport.closeComm(MyExport.COMM_TYPE_USB);
    }

    @Override
    public final void onStart() throws Exception {
        Log.d("USB", ">>>>>>>>开始连接usb");
        if (!MyExport.initConnect(MyExport.COMM_TYPE_USB, name)) {
            Log.d("USB", ">>>>>>>>usb 无法连接");
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(MyExport.COMM_TYPE_USB);
        Log.d("USB", " >>>>>>>>>>>>USB initializeVCI");
        // On success, listeners are notified and the method returns. On failure, control falls
        // through to mark the device not ready and throw.
        if (initVci()) {
            notifyStarted();
            return;
        }
        Log.d("USB", ">>>>>>>>usb初始化失败");
        UsbDeviceController manager = UsbDeviceManager.manager;
        Log.d("UsbDeviceManager", ">>>>>>>>>>>>>setDisConnected");
        // Clearing isReady and usbDevice sends the next detectVci through initConnect.
        manager.isReady = false;
        manager.usbDevice = null;
        throw new Exception("can not initialize vci device.");
    }

    @Override
    public final void onReset() {
        MyExport.setComm(MyExport.COMM_TYPE_USB);
    }

    @Override
    public final boolean detectVci() {
        // A ready device goes straight to initialization. Otherwise initConnect must succeed
        // first, and a failed connect returns false without notifying listeners.
        boolean bool = UsbDeviceManager.manager.isReady;
        if (bool) return initVciForDetection();
        if (MyExport.initConnect(MyExport.COMM_TYPE_USB, this.name)) {
            MyExport.setComm(MyExport.COMM_TYPE_USB);
            return initVciForDetection();
        }
        return false;
    }

    public final boolean initVciForDetection() {
        Log.d("USB", " >>>>>>>>>>>>USB initializeVCI");
        // A failed initialization clears the running flag and notifies listeners with the
        // exception. The USB comm is not closed here.
        if (!initVci()) {
            clearRunning();
            notifyStopped(new Exception("init vci failed when detection."));
            return false;
        }
        return true;
    }
}
