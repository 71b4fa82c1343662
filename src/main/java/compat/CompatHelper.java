package compat;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

/**
 * Typed Parcelable extras (Android 13, API 33): callers check the API level before calling.
 */
public final class CompatHelper {
    public static Object getBluetoothDeviceExtra(Intent intent) {
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
    }

    public static Object getSubIntentExtra(Intent intent) {
        return intent.getParcelableExtra("sub_intent_key", Intent.class);
    }
}
