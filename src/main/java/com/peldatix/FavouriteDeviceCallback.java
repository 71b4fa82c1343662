/*
 * Listens to a Bluetooth scan and reacts only to a device whose name exactly equals deviceName. On
 * a match it saves that device as the user profile's last Bluetooth device, sends a JavaScript
 * event whose data is a one-element list through the plugin's retResult, and stops the scan. When
 * the scan finishes without a match, nothing is reported.
 */
package com.peldatix;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.draronex.settings.SettingsStore;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;

import app.bluetooth2.BleClient;
import app.bluetooth2.ScanCallback;

public final class FavouriteDeviceCallback implements ScanCallback {

    public final DiagnosticApplicationPlugin thisRef;
    public final String deviceName;
    public final JavascriptEvent event;

    public FavouriteDeviceCallback(DiagnosticApplicationPlugin plugin, String name, JavascriptEvent javascriptEvent) {
        this.thisRef = plugin;
        this.deviceName = name;
        this.event = javascriptEvent;
    }

    @Override
    public final void onDeviceFound(BluetoothDevice device) {
        ArrayList<Object> devices = new ArrayList<>();
        // A null device or one with an empty name is ignored, and the name comparison is
        // case-sensitive.
        if (device != null && !TextUtils.isEmpty(device.getName()) && device.getName().equals(this.deviceName)) {
            UserProfile.FavouriteBluetoothDevice favouriteBluetoothDevice = new UserProfile.FavouriteBluetoothDevice();
            favouriteBluetoothDevice.setMac(device.getAddress());
            favouriteBluetoothDevice.setName(device.getName());
            devices.add(favouriteBluetoothDevice);

            // The profile is marked changed before SettingsStore.save is called.
            DiagnosticApplicationPlugin.applicationContext.settings.state.productInfo.getUserProfile().setLastBluetoothDevice(favouriteBluetoothDevice);
            DiagnosticApplicationPlugin.applicationContext.settings.state.productInfo.getUserProfile().setChanged(true);
            SettingsStore.save();

            // The event passed in is filled and sent here, so its data and source are overwritten
            // on each match.
            event.setData(devices);
            event.setFrom("BluetoothManager");
            thisRef.retResult(event.toString(), true);

            BleClient.getInstance().stopScan2();
        }
    }

    @Override
    public final void onScanFinished() {
    }
}
