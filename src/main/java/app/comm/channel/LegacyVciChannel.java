/*
 * Drives the VCI link over the VDI socket transport. isRunning selects that transport and
 * initializes the VCI; onStart opens the connection under the channel name; onReset reselects the
 * transport. onStop clears the running flag, closes the link and calls shareSwtichCommSpeed with
 * 0, undoing the 1 set after a successful init.
 */
package app.comm.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.comm.PackageLoader;

import com.draronex.diagnostic.framework.DeviceCompat;
import com.ralmezo.platform.MyExport;

/**
 * Legacy VCI socket channel.
 */
public final class LegacyVciChannel extends VciChannel {

    /**
     * Kept to look up the device serial when initialization fails.
     */
    public final Context context2;

    public LegacyVciChannel(Context ctx) {
        super(ctx);
        this.context2 = ctx;
        this.name = "";
    }

    @Override
    public final boolean isRunning(boolean active) {
        if (!running.get()) {
            return false;
        }
        Log.e("---->", "SocketLegacyVCIChannel.isAvailable.initializeVCI");
        MyExport.setComm(MyExport.COMM_TYPE_VDISOCKET);
        PackageLoader loader = MyExport.getEnvironment();
        // On a failed init, the boolean stored under the device serial in the loader's preferences
        // is set to false; with no loader or an empty serial nothing is written.
        boolean success = this.initVci();
        if (!success) {
            if (loader != null) {
                String serial = DeviceCompat.getSerialNo(context2);
                if (!TextUtils.isEmpty(serial)) {
                    Log.e("---->", "初始化socket失败，重置下载固件状态");
                    SharedPreferences.Editor editor = loader.prefs.edit();
                    editor.putBoolean(serial, false);
                    editor.apply();
                }
            }

        } else {
            Log.d("SOCKET", ">>>>>>>>>>>>>>>>shareSwtichCommSpeed");
            MyExport.shareSwtichCommSpeed(1);
        }
        return success;
    }

    @Override
    public final void onStart() throws Exception {
        if (!MyExport.initConnect(MyExport.COMM_TYPE_VDISOCKET, this.name)) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(MyExport.COMM_TYPE_VDISOCKET);
        Log.e("---->", "SocketLegacyVCIChannel.onOpen");
    }

    @Override
    public final void onReset() {
        MyExport.setComm(MyExport.COMM_TYPE_VDISOCKET);
    }

    @Override
    public final void onStop() {
        clearRunning();
        MyExport.closeComm(MyExport.COMM_TYPE_VDISOCKET);
        Log.d("SOCKET", ">>>>>>>>>>>>>>>>shareSwtichCommSpeed close");
        MyExport.shareSwtichCommSpeed(0);
    }
}
