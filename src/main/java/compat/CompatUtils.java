/*
 * Thin wrappers that each make one call from newer Android releases, so callers can put an SDK
 * check in front of them, as ReceiverRegistrar does.
 */
package compat;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

/**
 * 用于兼容不同平台的函数
 */
public abstract class CompatUtils {
    /**
     * Asks for the LE Coded PHY for sending and receiving with S8 coding, the longest-range and
     * slowest option.
     */
    public static void preferCodedPhyS8(BluetoothGatt gatt) {
        gatt.setPreferredPhy(
                BluetoothDevice.PHY_LE_CODED_MASK,
                BluetoothDevice.PHY_LE_CODED_MASK,
                BluetoothDevice.PHY_OPTION_S8
        );
    }

    /**
     * Same Coded PHY with S2 coding, which gives up some range for twice the S8 data rate.
     */
    public static void preferCodedPhyS2(BluetoothGatt gatt) {
        gatt.setPreferredPhy(
                BluetoothDevice.PHY_LE_CODED_MASK,
                BluetoothDevice.PHY_LE_CODED_MASK,
                BluetoothDevice.PHY_OPTION_S2
        );
    }

    public static IBinder getEngineBinder(android.app.job.JobServiceEngine engine) {
        return engine.getBinder();
    }

    public static void enqueueJobWorkItem(JobScheduler scheduler, JobInfo jobInfo, JobWorkItem jobWork) {
        scheduler.enqueue(jobInfo, jobWork);
    }

    public static JobWorkItem createJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    /**
     * RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver; the return value is
     * the matching sticky broadcast, if any.
     */
    public static Intent registerExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Prefers the 2M PHY in both directions, with no coding option.
     */
    public static void preferLe2MPhy(BluetoothGatt gatt) {
        gatt.setPreferredPhy(
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED
        );
    }

    /**
     * Turning legacy mode off lets the scan report extended advertisements as well.
     */
    public static void disableLegacyScan(ScanSettings.Builder scanSettingsBuilder) {
        scanSettingsBuilder.setLegacy(false);
    }

    public static void setColorMode(Configuration config, int colorMode) {
        config.colorMode = colorMode;
    }

    /**
     * The sizes are taken in pixels because of COMPLEX_UNIT_PX.
     */
    public static void setUniformAutoSizeTextSizes(TextView textView, int minSizePx, int maxSizePx, int granularityPx) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSizePx, maxSizePx, granularityPx, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariation(TextView textView, String settings) {
        textView.setFontVariationSettings(settings);
    }

    /**
     * Each preset size is in pixels.
     */
    public static void setAutoSizePresetSizes(TextView textView, int[] sizePx) {
        textView.setAutoSizeTextTypeUniformWithPresetSizes(sizePx, TypedValue.COMPLEX_UNIT_PX);
    }
}
