/*
 * Runs one of three jobs on the param string, chosen by taskType. 0 reads over Bluetooth through
 * BluetoothComm.readInBackground, 1 deletes the file or directory at that path, and any other
 * value connects an A2DP source and logs the result.
 */
package app.comm;

import app.bluetooth3.A2dpHelper;
import app.files.FileUtils;
import com.ralmezo.platform.BluetoothComm;
import log.Logger2;

public final class ConnectTask implements Runnable {
    public final int taskType;
    public final String param;

    public ConnectTask(String param, int taskType) {
        this.taskType = taskType;
        this.param = param;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                BluetoothComm.readInBackground(param);
                return;
            case 1:
                FileUtils.deleteFileOrDirectory(param);
                return;
            default:
                Logger2.infoIf("connect a2dp", true);
                Logger2.error("connectA2dpSource:" + A2dpHelper.instance.connectA2dpSource(param), true);
                return;
        }
    }
}
