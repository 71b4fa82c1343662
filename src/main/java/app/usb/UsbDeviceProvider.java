/*
 * Tracks USB devices that match an allow list of "vid:pid" keys, running as a handler machine.
 * onStart registers one receiver for the permission action and the attach and detach broadcasts,
 * starts the machine, then asks for access to the first matching device. When permission is
 * already held, a message with what 100 is posted; its handler stores the device in
 * attachedDevices and tells the listener, and what 101 removes it the same way. allowedIds,
 * usbManager and context are used without null checks, so they must be set before start, and stop
 * unregisters the receiver before stopping the machine.
 */
package app.usb;

import app.comm.channel.UsbDeviceController;

import app.receiver.BroadcastDispatcher;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.framework.HandlerMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import usb.serial.UsbDeviceMatcher;

public final class UsbDeviceProvider
        extends HandlerMachine {

    /**
     * Keys are lowercase hex padded to four digits, for example vendor 0x0403 and product 0x6001
     * give "0403:6001".
     */
    public ConcurrentHashMap<String, UsbDevice> attachedDevices;

    /**
     * Holds keys in the same format, so matching is an exact string compare.
     */
    public ArrayList<String> allowedIds;

    public BroadcastDispatcher permissionReceiver;

    public UsbDeviceController listener;

    public UsbManager usbManager;

    public Context context;

    @Override
    public final void onStart() throws Exception {

        // With an empty allow list nothing is registered and the machine is not started, so
        // permissionReceiver stays null and stop skips unregistering.
        if (this.allowedIds.size() == 0) {
            return;
        }

        this.permissionReceiver = new BroadcastDispatcher(2);

        this.permissionReceiver.target = this;

        // The same action string is used for the permission PendingIntent, so the result of the
        // request reaches this receiver.
        String actionPmx = "com.peldatix.usb.USB_PERMISSION";
        IntentFilter intentFilter = new IntentFilter(actionPmx);
        intentFilter.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED);

        // From API 33 the receiver is registered as not exported: broadcasts from other apps can't
        // reach it, while the system's attach and detach broadcasts still do.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context
                    .registerReceiver(this.permissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context
                    .registerReceiver(this.permissionReceiver, intentFilter);
        }

        Log.d("UsbDeviceProvider", "usb device provider started.");

        // requestDeviceAccess posts to getHandler(), so it runs after super.onStart().
        super.onStart();

        // The result is ignored; when no matching device is connected, start still finishes
        // normally.
        this.requestDeviceAccess();
    }

    @Override
    public final void stop() {
        if (null != this.permissionReceiver) {
            // Nulling the field makes a second stop skip unregisterReceiver, which throws for a
            // receiver that is not registered.
            this.context.unregisterReceiver(this.permissionReceiver);
            this.permissionReceiver = null;
        }
        super.stop();
        Log.d("UsbDeviceProvider", "usb device provider stopped.");
    }

    // 100 registers the device under its "vid:pid" key, 101 drops it.
    @Override
    public final void handleMessage(Message msg) {
        UsbDevice device = (UsbDevice) msg.obj;
        int what = msg.what;
        ConcurrentHashMap<String, UsbDevice> devices = this.attachedDevices;
        if (100 == what) {
            String hashKey = String.format(Locale.ENGLISH, "%04x:%04x",
                    device.getVendorId(),
                    device.getProductId());

            // An entry already under the key is kept, so a second device with the same vid and pid
            // does not replace it; the listener is still told.
            if (!devices.containsKey(hashKey)) {
                devices.put(hashKey, device);
            }

            if (null != this.listener) {
                this.listener.onDeviceAttached(this, device);
            }

            return;
        }

        if (101 == what) {
            String formatKey = String.format(Locale.ENGLISH, "%04x:%04x",
                    device.getVendorId(),
                    device.getProductId());

            // Only the key is used, so detaching either of two devices that share a vid and pid
            // removes the single stored entry.
            if (devices.containsKey(formatKey)) {
                devices.remove(formatKey);
            }

            if (null != this.listener) {
                this.listener.onDeviceDetached(this, device);
            }
        }
    }

    public UsbDeviceProvider(String tag) {
        super(tag);

    }

    /**
     * Builds the key the same way as handleMessage and isAllowedDevice; repeated calls with the
     * same pair add it once.
     */
    public final void addAllowedDevice(int vid, int pid) {
        String formatKey = String.format(Locale.ENGLISH, "%04x:%04x", vid, pid);

        if (!this.allowedIds.contains(formatKey)) {
            this.allowedIds.add(formatKey);
        }
    }

    public final UsbDevice findSupportedDevice() {
        // The device map is a HashMap, so when several matching devices are connected, which one
        // is picked first is not fixed.
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        if (deviceList == null || deviceList.size() == 0) {
            return null;
        }

        UsbDevice usbDevice = null;

        for (String hashKey : deviceList.keySet()) {
            UsbDevice candidate = deviceList.get(hashKey);
            if (null != candidate && this.isAllowedDevice(candidate)) {
                usbDevice = candidate;
                break;
            }
        }

        if (null == usbDevice) {
            return null;
        }

        return usbDevice;
    }

    /**
     * Returns true when a matching device exists, whether permission was already held or has only
     * been requested, and false when none is connected.
     */
    public final boolean requestDeviceAccess() {
        UsbDevice target = this.findSupportedDevice();

        if (null == target) {
            return false;
        }

        Log.d("UsbDeviceProvider", "usb device attached.");

        if (this.usbManager.hasPermission(target)) {

            Log.d("UsbDeviceProvider", "usb device has Permission............");

            try {
                // Posting moves the registration and the listener call onto the machine's handler
                // thread.
                Message message = this.getHandler().obtainMessage();
                message.obj = target;
                message.what = 100;
                this.getHandler().sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            Log.d("UsbDeviceProvider", "usb device request Permission............");

            String actionPmx = "com.peldatix.usb.USB_PERMISSION";
            Intent intent = new Intent(actionPmx);
            intent.setPackage(this.context.getPackageName());
            // From API 31 the PendingIntent must state its mutability; it is mutable so that the
            // system can add the device and grant result extras to the broadcast.
            int pendingFlags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            // Request code 0 with the same action and package means repeated requests get a
            // matching PendingIntent.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this.context, 0, intent, pendingFlags);
            this.usbManager.requestPermission(target, permissionIntent);
        }
        return true;
    }

    // Vendor id 10473 is always accepted; other devices must be in the allowed list.
    public final boolean isAllowedDevice(UsbDevice device) {
        if ((null != device) && (UsbDeviceMatcher.VID_DONGLE == device.getVendorId())) {
            return true;
        } else if (null == device) {
            return false;
        }

        // Same key format as addAllowedDevice, for example a device with vendor 0x0403 and product
        // 0x6001 needs "0403:6001" in the list.
        String hashKey = String.format(Locale.ENGLISH, "%04x:%04x",
                device.getVendorId(),
                device.getProductId());
        return this.allowedIds.contains(hashKey);
    }
}
