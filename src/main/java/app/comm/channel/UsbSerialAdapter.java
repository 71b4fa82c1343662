/*
 * Adapts the shared UsbDeviceController to the Connection interface. open builds the device
 * wrapper if needed, opens it once over the ttyACM0 node or raw USB, and marks the controller
 * ready; read, write and close then go through the same controller. All state lives in the static
 * UsbDeviceManager.manager, so every adapter instance sees the same device and readiness flag.
 * open must succeed before read or write do anything, since both check isReady first.
 */
package app.comm.channel;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.draronex.diagnostic.rpc.serialport.SerialPort;
import com.ralmezo.platform.UsbComm;

import R.StringHelper;
import usb.serial.SerialPortHolder;
import usb.serial.UsbDeviceMatcher;
import usb.serial.UsbSerialPort;
import vci.detect.Connection;

import java.io.File;
import java.util.Arrays;

public final class UsbSerialAdapter extends Connection {
    /**
     * Used only as the timeout of the one-argument read.
     */
    public final int timeoutMs;

    public UsbSerialAdapter() {
        timeoutMs = 3000;
    }

    @Override
    public boolean isConnected() {
        return UsbDeviceManager.manager.isReady;
    }

    @Override
    public boolean open(String s) {
        UsbDeviceController controller = UsbDeviceManager.manager;
        StringBuilder builder = new StringBuilder("开始连接USB设备...");
        UsbDeviceEx device = controller.kc501Device;
        boolean connected = false;
        Log.d("UsbDeviceManager", builder.append(device == null).toString());
        // Without a wrapper, reuse the last attached device or ask the provider for a supported
        // one, then wrap it. If neither exists, the wrapper stays null and open returns false
        // without changing isReady.
        if (controller.kc501Device == null) {
            UsbDevice usbDevice = controller.usbDevice;
            if (usbDevice == null && usbDevice == null) {
                controller.usbDevice = controller.usbHost.findSupportedDevice();
            }
            UsbDevice attached = controller.usbDevice;
            if (attached != null) {
                controller.kc501Device = new UsbDeviceEx(controller.usbHost, attached);
            }
        }
        Log.d("UsbDeviceManager",
                new StringBuilder("重新获取一次USB挂载设备驱动...")
                .append(controller.kc501Device == null).toString());
        UsbDeviceEx current = controller.kc501Device;
        if (current != null && current.isAvailable()) {
            UsbDeviceEx ex = controller.kc501Device;
            boolean opened;
            // The open is attempted once per wrapper, and later calls return the cached
            // openResult. A retry happens only after stop or a new attach replaces the wrapper.
            if (ex.openAttempted) {
                opened = ex.openResult;
            } else {
                ex.openAttempted = true;
                UsbSerialPort port = ex.serialDevice;
                UsbDevice portDevice = port.device;
                boolean result;
                // This device is always opened over USB directly
                if (portDevice != null && portDevice.getProductId() == UsbDeviceMatcher.PID_STM_VCP && portDevice.getVendorId() == UsbDeviceMatcher.VID_STM && portDevice.getDeviceSubclass() == 0) {
                    result = port.openUsb();
                    port.opened = result;
                } else {
                    // Prefer the tty node when present, otherwise fall back to USB
                    ttyOpened: {
                        ttyFailed: {
                            if (StringHelper.fileExists("/dev/ttyACM0")) {
                                SerialPortHolder holder = port.portHolder;
                                try {
                                    // Opens the node at 921600 baud with flags 0. An exception
                                    // breaks out of ttyFailed, so the openUsb fallback runs
                                    // instead.
                                    holder.serialPort = new SerialPort(new File("/dev/ttyACM0"), 921600, 0);
                                } catch (Exception e) {
                                    Log.e("VciSerialPort", "open tty error :" + e.getMessage());
                                    e.printStackTrace();
                                    break ttyFailed;
                                }
                                port.useSerialPort = true;
                                port.opened = true;
                                Log.d("UsbSerialDeviceEx",
                                        ">>>>>>>>>>>>>>>>>The current serial communication channel!!!");
                                // Leaving ttyOpened skips the fallback, so openUsb is not called
                                // once the tty is open.
                                break ttyOpened;
                            }
                        }
                        port.opened = port.openUsb();
                    }
                    result = port.opened;
                }
                // connected gates read, openState mirrors the outcome, and openResult is what
                // later open calls on this wrapper return.
                ex.connected = result;
                ex.openState.set(result);
                opened = ex.openResult = ex.connected;
            }
            if (opened) {
                UsbSerialPort port = controller.kc501Device.serialDevice;
                // Only the raw USB path has a driver to prepare: it is reset, flushed and given
                // pin-out 1 before the controller is marked ready.
                if (!port.useSerialPort) {
                    port.driver.reset();
                    port.driver.flush();
                    port.driver.setPinOut(1);
                }
                controller.isReady = true;
                Log.e("UsbDeviceManager", "USB初始化成功。。。");
            } else {
                Log.e("UsbDeviceManager", "USB初始化失败。。。");
                controller.isReady = false;
            }
            // State 0 is reported after every open attempt that reaches a wrapper, whether it
            // succeeded or failed, while detach reports state 1.
            if (controller.transport != null) {
                UsbComm.onStateChanged(0, null);
            }
            connected = controller.isReady;
        }
        return connected;
    }

    @Override
    public int read(byte[] b) {
        // Passes a fixed length of 32 and timeoutMs to the three-argument read.
        return this.read(b, 32, timeoutMs);
    }

    @Override
    public int read(byte[] b, int length, int timeout) {
        UsbDeviceController controller = UsbDeviceManager.manager;
        boolean ready = controller.isReady;
        // Stays -1 when the controller is not ready or the wrapper is missing or not connected.
        // Otherwise the count comes from the serial port's read.
        int count = -1;
        if (ready) {
            UsbDeviceEx device = controller.kc501Device;
            if (device != null && device.connected) {
                count = device.serialDevice.read(b, length, timeout);
            }
        }
        return count;
    }

    @Override
    public boolean write(byte[] data) {
        UsbDeviceController controller = UsbDeviceManager.manager;
        boolean result = false;
        // A null payload returns false without touching the device.
        if (data != null) {
            // Payloads over 16384 bytes are split. For example, 40000 bytes gives 2 full packets
            // plus a remainder of 7232, so packetCount is 3 and the last packet covers bytes 32768
            // to 40000. Exactly 16384 bytes goes out in a single call.
            if (data.length > 16384) {
                // Large writes are sent in 16384-byte packets
                int packetCount = data.length / 16384;
                if (data.length % 16384 != 0) {
                    packetCount++;
                }
                boolean written = false;
                for (int index = 0; index < packetCount; index++) {
                    byte[] packet;
                    if (index == packetCount - 1) {
                        packet = Arrays.copyOfRange(data, index * 16384, data.length);
                    } else {
                        packet = Arrays.copyOfRange(data, index * 16384, (index + 1) * 16384);
                    }
                    written = controller.writeBytes(packet);
                    // The first failed packet ends the write with false, even though earlier
                    // packets have already been sent.
                    if (!written) {
                        return result;
                    }
                }
                return written;
            }
            result = controller.writeBytes(data);
        }
        return result;
    }

    @Override
    public void close() {
        // Drops the wrapper and readiness, so the next open builds a new wrapper and makes a fresh
        // open attempt.
        UsbDeviceManager.manager.stop();
    }
}
