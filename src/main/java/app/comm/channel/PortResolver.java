/*
 * Resolves how the diagnostic interface is reached: a serial port path from device model data, or
 * a Bluetooth address taken from the user's saved devices and checked against the Bluetooth stack.
 * Both methods return null when nothing qualifies.
 */
package app.comm.channel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import bluetooth.BleVciHelper;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;

public final class PortResolver {

    public static String findSerialPortPath(final Context context) {
        String portPath = null;
        int deviceMode = DeviceCompat.getDeviceMode(context);
        int screenType = DeviceCompat.getScreenType(context);

        // Wild devices get no fixed port. Otherwise the screen type picks the path; for example,
        // type 7 gives "/dev/ttyS2|NONE", and an unlisted type such as 4 leaves null.
        if (deviceMode != DeviceCompat.DeviceType.Wild) {
            if (screenType == 6) {
                portPath = "/dev/ttyS1|NONE";
            } else if (screenType == 7) {
                portPath = "/dev/ttyS2|NONE";
            } else if (screenType == 1 || screenType == 2 || screenType == 3 || screenType == 5) {
                portPath = "/dev/ttyS3|NONE";
            }
        }
        return portPath;
    }

    public static String findBluetoothMac(final SettingsStore userPrefs) {
        final UserProfile.FavouriteBluetoothDevice[] devices = userPrefs.getUserProfile().getFavouriteBluetoothDevices();
        // The last used device is preferred, and the first favourite is the fallback.
        UserProfile.FavouriteBluetoothDevice currentDevice = userPrefs.getUserProfile().getLastBluetoothDevice();

        if (currentDevice == null && devices != null && devices.length > 0) {
            currentDevice = devices[0];
        }

        if (!userPrefs.getModelProfile().getBleVCI()) {
            if (currentDevice == null) {
                final ArrayList<BluetoothDevice> bluetoothDevices = BleVciHelper.getBondedDevices();
                // With no saved device, a single bonded device is adopted. Zero or several bonded
                // devices leave no choice.
                if (bluetoothDevices.size() == 1) {
                    currentDevice = new UserProfile.FavouriteBluetoothDevice();
                    currentDevice.setMac(bluetoothDevices.get(0).getAddress());
                    currentDevice.setName(bluetoothDevices.get(0).getName());
                }
            }

            String mac = null;

            if (currentDevice != null
                    && !TextUtils.isEmpty(currentDevice.getMac())) {
                final BluetoothDevice device = BleVciHelper.findDevice(currentDevice.getMac());
                // The address is returned only when the stack finds the device and reports a
                // non-empty name for it.
                if (device != null && !TextUtils.isEmpty(device.getName())) {
                    mac = currentDevice.getMac();
                }
            }

            return mac;
        }

        String mac = null;

        if (currentDevice != null
                && BleVciHelper.findDevice(currentDevice.getMac()) == null) {
            mac = currentDevice.getMac();
            Log.e("getBluetoothParameter",
                    "开始连接蓝牙->" + currentDevice.getName() + ":" + mac);
        }

        return mac;
    }
}
