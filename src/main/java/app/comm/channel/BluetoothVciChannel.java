/*
 * Connects a VCI channel over the platform's Bluetooth transport. The constructor stores the
 * device address as the channel name and registers this object for connection-state callbacks.
 * onStart opens the link to that address, isRunning and onReset select Bluetooth as the active
 * transport, and onStop closes it.
 */
package app.comm.channel;

import android.content.Context;
import android.util.Log;

import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.MyExport;

/**
 * Bluetooth VCI channel.
 */
public final class BluetoothVciChannel extends VciChannel implements ConnectionStateListener {

    public BluetoothVciChannel(Context ctx, String addr) {
        super(ctx);
        this.type = 2;
        BluetoothComm.setStateListener(this);
        BluetoothComm.setContext(ctx);
        this.name = addr;
    }

    @Override
    public final boolean isRunning(boolean active) {
        if (!running.get()) {
            return false;
        }
        MyExport.setComm(MyExport.COMM_TYPE_BT);
        Log.d("Bluetooth", ">>>>>>>>>>>>>The bluetooth initialization starts");
        return this.initVci();
    }

    @Override
    public final void onStart() throws Exception {
        // A false result from initConnect throws and aborts the start, so setComm runs only after
        // the link opens.
        if (!MyExport.initConnect(MyExport.COMM_TYPE_BT, this.name)) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(MyExport.COMM_TYPE_BT);
    }

    @Override
    public final void onReset() {
        MyExport.setComm(MyExport.COMM_TYPE_BT);
    }

    @Override
    public final void onStop() {
        MyExport.closeComm(MyExport.COMM_TYPE_BT);
    }
}
