/*
 * Thread whose run calls one static read routine chosen by type: 0 for SocketComm, 1 for UsbComm
 * and any other value for WifiComm. The thread ends when that call returns.
 */
package app.comm;

import com.ralmezo.platform.SocketComm;
import com.ralmezo.platform.UsbComm;
import com.ralmezo.platform.WifiComm;

public final class ReadThread extends Thread {
    public final int type;

    public ReadThread(int i) {
        this.type = i;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                SocketComm.doRead();
                return;
            case 1:
                UsbComm.doRead();
                return;
            default:
                WifiComm.doRead();
        }
    }
}
