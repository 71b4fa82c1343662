/*
 * Wraps one attached USB device as a handler machine that opens it, builds a serial port object
 * over the connection and sends bytes through it. onStart opens the device through the provider's
 * UsbManager, and onStop closes the driver, the connection and any native serial port, stops the
 * heartbeat and clears every status flag. One static provider, created on first request, holds the
 * allowed vendor and product ids. sendBytes needs the connected flag and a port marked opened.
 */
package app.comm.channel;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.util.Log;

import app.usb.UsbDeviceProvider;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.diagnostic.rpc.serialport.SerialPort;
import usb.serial.SerialPortHolder;
import usb.serial.UsbDeviceMatcher;
import usb.serial.UsbSerialDriver;
import usb.serial.UsbSerialPort;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UsbDeviceEx extends HandlerMachine {
    /**
     * Gate for sendBytes. onStop clears it, and this class never sets it.
     */
    public boolean connected;

    public boolean detecting;

    public boolean initialized;

    public final AtomicBoolean attached;

    /**
     * The port is opened once per wrapper: openAttempted marks the try, openResult and openState
     * keep its result.
     */
    public boolean openAttempted;
    public boolean openResult;
    public final AtomicBoolean openState = new AtomicBoolean(false);

    public static UsbDeviceProvider usbProvider;
    /**
     * Instance provider whose UsbManager opens the device in onStart.
     */
    public final UsbDeviceProvider provider;

    public UsbSerialPort serialDevice;

    public Kc501Device heartbeatService = null;

    public UsbDevice usbDevice;

    public UsbDeviceEx(UsbDeviceProvider provider, UsbDevice device) {
        super("KC501DeviceEx");
        this.provider = provider;
        usbDevice = device;
        attached = new AtomicBoolean(false);
    }

    public static UsbDeviceProvider getUsbProvider(final Context context) {
        if (usbProvider == null) {
            // The shared provider is built once, and its name gets a random suffix from 0 to 999.
            usbProvider = new UsbDeviceProvider("UsbProvider$" + new Random().nextInt(1_000));
            usbProvider.context = context;
            usbProvider.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            usbProvider.attachedDevices = new ConcurrentHashMap<>();
            usbProvider.allowedIds = new ArrayList<>();

            // Three vendor and product id pairs are registered when the provider is built.
            usbProvider.addAllowedDevice(6790, 29987);
            usbProvider.addAllowedDevice(6790, 21795);
            usbProvider.addAllowedDevice(UsbDeviceMatcher.VID_STM, UsbDeviceMatcher.PID_STM_VCP);
        }
        return usbProvider;
    }

    @Override
    public final void onStart() throws Exception {
        UsbDeviceConnection connection = provider.usbManager.openDevice(usbDevice);
        // A failed open throws, so super.onStart is never reached and serialDevice keeps its
        // previous value.
        if (null == connection) {
            throw new Exception("openDevice failed at KC501DeviceEx.onStart");
        }

        UsbSerialPort serial = new UsbSerialPort();
        // The port starts in direct USB mode, unopened and without a driver, so sendBytes sends
        // nothing until opened and driver are set.
        serial.useSerialPort = false;
        serial.opened = false;
        serial.device = usbDevice;
        serial.connection = connection;
        serial.usbManager = (UsbManager) AppContextProvider.getContext().getSystemService(Context.USB_SERVICE);
        serial.portHolder = new SerialPortHolder();
        serialDevice = serial;

        // Called last, once serialDevice is ready.
        super.onStart();
    }

    @Override
    public final void onStop() {
        // The parent stops first, and then each resource is released, starting from the driver.
        super.onStop();

        Log.d("KC501DeviceEx",">>>>>>>>>停止相关服务...");
        if (serialDevice != null) {
            Log.d("KC501DeviceEx",">>>>>>>>>>>>>>>>>>>serial.syncClose");
            UsbSerialPort serial = serialDevice;
            serial.opened = false;
            Log.d("UsbSerialDeviceEx", ">>>>>>>>>>>>>>>>>>>syncClose");
            UsbSerialDriver controller = serial.driver;
            // The driver gets control request 34 before its interface is released and its
            // connection closed, and its status is reset to 0.
            if (controller != null) {
                if (controller.connection != null) {
                    controller.sendControlRequest(34, null);
                    controller.connection.releaseInterface(controller.usbInterface);
                    controller.connection.close();
                    controller.connection = null;
                    controller.usbInterface = null;
                    controller.status = 0;
                }
                serial.driver = null;
            }
            if (serial.connection != null) {
                serial.connection.close();
                serial.connection = null;
            }
            SerialPortHolder holder = serial.portHolder;
            if (holder != null) {
                // A failure while closing the native serial port is printed and does not stop the
                // rest of the teardown.
                try {
                    SerialPort port = holder.serialPort;
                    if (port != null) {
                        port.close();
                        holder.serialPort = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            serialDevice = null;
        }


        connected = false;
        if (heartbeatService != null) {
            heartbeatService.stop();
            heartbeatService = null;
        }
        if (usbDevice != null) {
            // With usbDevice cleared, getDeviceType returns 4 from then on.
            usbDevice = null;
        }
        attached.set(false);
        initialized = false;
        detecting = false;
        Log.d("KC501DeviceEx",">>>>>>>>>完成停止...");
    }

    @Override
    public final void handleMessage(Message msg) {
    }

    /**
     * Starts the wrapper (which opens the device) when it is not running yet; true once the
     * serial port is built.
     */
    public final boolean isAvailable() {
        // start is tried only when the machine is not running. running is checked again because
        // start can leave it false.
        if (!running.get()) {
            start();
        }
        return running.get() && serialDevice != null;
    }

    public final int getDeviceType() {
        int deviceType;
        // Vendor ids map to type codes; for example, vendor 6790 gives 2. A missing device or an
        // unknown vendor gives 4.
        if (usbDevice == null) {
            deviceType =  4;
        } else {
            switch (usbDevice.getVendorId()) {
                case 6790:
                    deviceType =  2;
                    break;
                case UsbDeviceMatcher.VID_STM:
                    deviceType =  3;
                    break;
                case UsbDeviceMatcher.VID_DONGLE:
                    deviceType =  1;
                    break;
                default:
                    deviceType =  4;
                    break;
            }

        }
        return deviceType;
    }

    public final boolean sendBytes(int timeout, byte[] bytes) {
        if (!connected) {
            return false;
        }
        boolean result = false;
        UsbSerialPort serial = serialDevice;
        // Nothing is sent unless the port is marked opened, and the result then stays false.
        if (serial.opened) {
            if (serial.useSerialPort) {
                result = serial.portHolder.serialPort.send(bytes);
            } else {
                UsbSerialDriver controller = serial.driver;
                UsbDeviceConnection connection = controller.connection;
                UsbEndpoint endpoint;
                int transferred;
                // A missing connection or output endpoint counts as -1. bulkTransfer takes the
                // timeout in milliseconds, and zero bytes sent also counts as failure.
                if (connection != null && (endpoint = controller.outEndpoint) != null) {
                    transferred = connection.bulkTransfer(endpoint, bytes, bytes.length, timeout);
                } else {
                    transferred = -1;
                }
                result = transferred > 0;
            }
        }

        return result;
    }
}
