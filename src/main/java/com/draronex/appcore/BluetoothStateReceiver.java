/*
 * Translates system Bluetooth broadcasts into empty messages posted to the handler of the
 * ChannelWorker passed to the constructor. Each message code stands for one event: adapter off 0,
 * link connected 1, link disconnected 2, turning on 3, turning off 4, on 5, and bond change 6.
 */
package com.draronex.appcore;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ota.ChannelWorker;
import com.draronex.diagnostic.framework.HandlerMachine;

public final class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * Fallback for a missing state extra; 1000 matches none of the adapter state constants, so the
     * switch falls to its silent default.
     */
    public final int defaultState;
    public final ChannelWorker stateHandler;

    public BluetoothStateReceiver(ChannelWorker worker) {
        super();
        stateHandler = worker;
        defaultState = 1000;
    }

    /**
     * Reads the worker's handler on each event, so the worker must have a live handler before the
     * receiver is registered.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        HandlerMachine worker;
        String action = null;
        try {
            worker = this.stateHandler;
            action = intent.getAction();
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", this.defaultState)) {
                    case BluetoothAdapter.STATE_OFF:
                        worker.getHandler().sendEmptyMessage(0);
                        return;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        worker.getHandler().sendEmptyMessage(3);
                        return;
                    case BluetoothAdapter.STATE_ON:
                        worker.getHandler().sendEmptyMessage(5);
                        return;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        worker.getHandler().sendEmptyMessage(4);
                        return;
                    default:
                        return;
                }
            } else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED") || action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                // This branch is reached only for the two link actions, so a non-connected action
                // here means disconnected.
                boolean equals = action.equals("android.bluetooth.device.action.ACL_CONNECTED");
                worker.getHandler().sendEmptyMessage(equals ? 1 : 2);
                return;
            } else if (action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                worker.getHandler().sendEmptyMessage(6);
                return;
            } else {
                return;
            }
        } catch (Exception exception) {
            // Any failure, including a handler send error, is printed and dropped so that the
            // broadcast callback never throws.
            exception.printStackTrace();
        }
    }
}
