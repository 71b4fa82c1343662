/*
 * Tracks battery charge and charging state from system broadcasts, keeps them in one BatteryStatus
 * object and hands that object to a StatusListener. The constructor fills the status from
 * BatteryManager's capacity and the current battery intent, then notifies the listener at once.
 * Live updates start only after register() is called. onReceive reports battery changes only when
 * BatteryStatus.isChanged accepts them, while plug and unplug events set the charging flag
 * directly and always notify.
 */
package app.battery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.draronex.appcore.battery.BatteryStatus;

/**
 * 监听电池剩余电量
 *
 * */
public final class StatusReceiver extends BroadcastReceiver {

    public final Activity context;
    /**
     * Holds the StatusListener given to the constructor, stored as an Activity and cast back to
     * StatusListener before each call.
     */
    public final Activity listener;
    public final BatteryStatus batteryStatus;
    /**
     * Set by plug and unplug events, and makes later battery-change broadcasts report charging
     * while true.
     */
    public boolean powerConnected = false;

    public StatusReceiver(Activity context, StatusListener listener) {
        this.context = context;
        this.listener = (Activity) listener;
        this.batteryStatus = new BatteryStatus();

        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        IntentFilter filterStatus = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // init batteryStatus
        try {
            batteryStatus.measure = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything.
            Intent batteryStatus = context.registerReceiver(null, filterStatus);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            this.batteryStatus.status = ((status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                          status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0);
        } catch (Exception e) {}
        Log.i("BatteryStatus", "init battery status: " + this.batteryStatus);
        if (this.listener != null) ((StatusListener) this.listener).onBatteryStatusChanged(this.batteryStatus);
    }

    public final void register() {
        if (this.context == null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        this.context.registerReceiver(this, filter);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int chargeMethod = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            // Integer percent, for example level 45 and scale 50 give 45 * 100 / 50 = 90.
            int percentum = level * 100 / scale;
            boolean isCharging = false;
            if (((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL)) &&
                ((chargeMethod == BatteryManager.BATTERY_PLUGGED_AC)
                || (chargeMethod == BatteryManager.BATTERY_PLUGGED_USB)
                || (chargeMethod == BatteryManager.BATTERY_PLUGGED_WIRELESS))) {
                isCharging = true;
            }

            // 是否需要更新电量
            isCharging = this.powerConnected || isCharging;
            // Skips the listener call when isChanged finds no change for this charging flag and
            // percent.
            if (!this.batteryStatus.isChanged(isCharging ? 1 : 0, percentum)) {
                return;
            }
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            this.powerConnected = false;
            this.batteryStatus.status = 0;
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            this.powerConnected = true;
            this.batteryStatus.status = 1;
        }
        if (this.listener != null) ((StatusListener) this.listener).onBatteryStatusChanged(this.batteryStatus);
    }
}
