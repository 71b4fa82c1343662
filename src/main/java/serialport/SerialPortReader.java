/*
 * Reads bytes from one serial port on a background thread and reassembles them into checksummed
 * frames that are queued on the listener. open closes any earlier port, clears the buffer, starts
 * a fresh thread running this object and holds a wake lock. run reads in a loop and feeds each
 * byte to receiveByte under the object's monitor. Because open and that feeding step share the
 * monitor, open cannot clear the buffer partway through feeding a read. A thread left from an
 * earlier open sees it is no longer receiveThread and exits.
 */
package serialport;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.draronex.appcore.diagnosis.SerialPortCommand;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.rpc.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.mireza.StoreHolder;
import app.mireza.MireZa;

public final class SerialPortReader implements Runnable {
    public boolean running;
    public boolean logEnabled;
    public byte header1;
    public byte header2;
    public byte header3;
    public SerialPortCommand listener;
    public SerialPort port;
    public List<Byte> buffer;
    private Thread receiveThread;

    public final void logReceived(int size, byte[] buff) {
        if (!logEnabled) {
            return;
        }

        if (buff.length > 0) {
            // Each byte becomes two hex digits and a space, so {0x80, 0x05} logs "80 05 ,"
            // followed by the time; size is how many leading bytes get printed.
            final StringBuilder hexBuilder = new StringBuilder(buff.length * 3);
            for (int i = 0; i < size; i++) {
                hexBuilder.append(String.format(Locale.ENGLISH, "%02X ", buff[i] & 0xFF));
            }

            Log.d("SerialPort:read->", hexBuilder.toString() + ',' + System.currentTimeMillis());
        }
    }

    public final synchronized void open(String path, SerialPortCommand listener) throws IOException {
        this.listener = listener;
        final SerialPort oldPort = port;
        if (oldPort != null) {
            // Clearing running lets the old loop finish, but it is set true again below, so the
            // old thread really exits through the receiveThread check in run.
            running = false;
            oldPort.close();
            port = null;
        }

        logEnabled = true;
        port = new SerialPort(new File(path), 115200, 0);
        running = true;

        //重新清空一下Buffer
        buffer.clear();

        Log.e("SerialPort", ">>>>>>>>>>开始接收数据...");
        final Thread rcvThread = new Thread(this);
        receiveThread = rcvThread;
        rcvThread.start();

        // Keep the device awake while receiving; the wake lock is only taken once
        final MireZa store = StoreHolder.instance;
        final Context context = AppContextProvider.getAppContext();
        synchronized (store) {
            if (!((AtomicBoolean) store.holder).get()) {
                PowerManager.WakeLock lock = ((PowerManager) context.getSystemService("power"))
                        .newWakeLock(268435457, MireZa.class.getCanonicalName());
                store.database = lock;
                lock.setReferenceCounted(false);
                ((PowerManager.WakeLock) store.database).acquire();
                ((AtomicBoolean) store.holder).set(true);
            }
        }
    }

    @Override
    public final void run() {
        // Stops when running is cleared, port is null or a later open has started another
        // thread; a failed read is logged and the loop tries again.
        while (running) {
            final SerialPort port;
            synchronized (this) {
                // Only the thread stored by the latest open gets the port; any other thread gets
                // null and leaves the loop.
                port = Thread.currentThread() == receiveThread ? this.port : null;
            }
            if (port == null) {
                break;
            }
            try {
                final byte[] buff = port.read();
                logReceived(buff.length, buff);
                if (buff.length > 0) {
                    synchronized (this) {
                        // A later open may have started another thread during the blocking read,
                        // and these bytes would mix into the new port's frame, so this thread
                        // stops instead.
                        if (Thread.currentThread() != receiveThread) {
                            break;
                        }
                        for (int i = 0; i < buff.length; i++) {
                            receiveByte(buff[i]);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("SerialPort", ">>>>>>>>>>接收异常：");
                e.printStackTrace();
            }
        }
        Log.e("SerialPort", ">>>>>>>>>>退出数据接收...");
    }

    public final void receiveByte(byte b) {
        buffer.add(b);
        // Until the first three bytes match the header, each mismatch drops the oldest byte,
        // sliding the window through noise one byte at a time.
        if (buffer.size() == 3 && (buffer.get(0) != header1 || buffer.get(1) != header2 || buffer.get(2) != header3)) {
            buffer.remove(0);
        }

        if (buffer.size() > 5)//有长度字节
        {
            // Bytes 3 and 4 form a big-endian payload length. Adding 6 covers the header, the two
            // length bytes and the final checksum, so length bytes 0x00 0x04 mean a 10-byte frame.
            int len = (buffer.get(3) & 0xFF) * 256 + (buffer.get(4) & 0xFF);
            len += 6;
            // A frame over 255 bytes, such as length bytes 0x01 0x00 giving 262, is treated as a
            // false header: the header bytes are dropped, then bytes are removed until the next
            // header match or until fewer than three bytes remain.
            if (len > 255) {
                buffer.remove(0);
                buffer.remove(0);
                buffer.remove(0);
                while (buffer.size() >= 3 && (buffer.get(0) != header1 || buffer.get(1) != header2 || buffer.get(2) != header3)) {
                    buffer.remove(0);
                }

                return;
            }

            if (len == buffer.size())//长度够了，可以开始计算校验和了
            {
                byte[] buff = new byte[buffer.size()];
                for (int i = 0; i < buff.length; i++) {
                    buff[i] = buffer.get(i);
                }
                byte checksum = 0;
                // The checksum is the sum of every byte before the last, wrapping modulo 256
                // through the byte addition.
                for (int i = 0; i < buff.length - 1; i++) {
                    checksum += buff[i];
                }
                if (checksum == buff[buff.length - 1]) {
                    buffer.clear();
                    //校验码正确，没有问题了

                    if (listener != null) {
                        // The copied array is queued, so the cleared buffer can start the next
                        // frame at once.
                        listener.receiveQueue.add(buff);
                    }
                } else {
                    Log.e("error", ">>>>>>>>>>未知的命令");
                    final StringBuilder hexBuilder = new StringBuilder(this.buffer.size() * 3);
                    for (int i = 0; i < this.buffer.size(); i++) {
                        hexBuilder.append(String.format(Locale.ENGLISH, "%02X ", this.buffer.get(i) & 0xFF));
                    }
                    Log.e("error", hexBuilder.toString() + ',' + System.currentTimeMillis());
                    Log.e("error", ">>>>>>>>>>未知的命令");
                    buffer.clear();
                }
            }
        }
    }
}
