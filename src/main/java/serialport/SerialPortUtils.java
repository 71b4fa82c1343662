/*
 * Creates the shared SerialPortReader when the class loads, with its three frame header bytes and
 * a synchronized buffer list, which must exist before open clears it.
 */
package serialport;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public abstract class SerialPortUtils {
    static {
        final SerialPortReader instance = new SerialPortReader();
        //定义固定头信息：-128 80 84
        instance.header1 = (byte) 0x80;
        instance.header2 = (byte) 0x50;
        instance.header3 = (byte) 0x54;
        instance.buffer = Collections.synchronizedList(new ArrayList<>());
        Log.d("SerialPort", ">>>>>>>>>>Create SerialPortUtils");
        reader = instance;
    }

    public static final SerialPortReader reader;
}
