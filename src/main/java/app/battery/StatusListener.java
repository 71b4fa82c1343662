package app.battery;

import com.draronex.appcore.battery.BatteryStatus;

/*
 * 电池剩余量监听
 *
 * */
public interface StatusListener {

    /**
     * 电量发生变化
     *
     * @param status
     */
    void onBatteryStatusChanged(BatteryStatus status);
}
