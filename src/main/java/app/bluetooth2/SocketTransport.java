/*
 * Implements DeviceLink over a classic Bluetooth RFCOMM socket that uses the SPP UUID. The socket
 * and both streams are static, so all instances share one connection; connect opens it, and
 * isConnected closes it and clears the fields. verify writes outgoing data to the output stream,
 * and write reads incoming data into the caller's buffer; both close the link on an I/O error.
 * read returns an empty array and setPosition does nothing.
 */
package app.bluetooth2;

import app.dialog.CallbackAdapter;
import app.peripheral.transport.DeviceLink;
import bluetooth.BleVciHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 经典蓝牙(SPP)串口连接,通过Socket收发数据.
 */
public final class SocketTransport extends DeviceLink {

    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static BluetoothSocket socket = null;
    public static InputStream comPort = null;
    public static OutputStream outputStream = null;
    public BluetoothDevice device = null;

    /**
     * Each stream field is set to null only after its close succeeds, and the socket is left as it
     * is.
     */
    public static void closeStreams() {
        if (comPort != null) {
            try {
                comPort.close();
                comPort = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭连接
     *
     * @return 关闭失败返回false
     */
    @Override
    public final synchronized boolean isConnected() {
        // Closes the link instead of testing it, streams first and then the socket. The finally
        // block clears all three fields whatever happens, so even a false result leaves the
        // transport disconnected. Returns true when there was no socket.
        try {
            if (socket != null) {
                if (comPort != null) {
                    comPort.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        } finally {
            socket = null;
            comPort = null;
            outputStream = null;
        }
    }

    /**
     * 仅用于普通蓝牙模块<br>
     * 内部创建socket连接……
     *
     * @param address the address
     * @return 连接成功返回true
     */
    @Override
    public final boolean connect(String address) {
        // A shared socket that is already connected is reused and the address is ignored, so the
        // device field of this instance stays as it was.
        if (socket != null && socket.isConnected()) {
            return true;
        }
        // A socket that is no longer connected is closed before a new one is created, and close
        // errors are ignored.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // ignored
            }
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e("BluetoothSocketClient", ">>>adapter is null");
            return false;
        }

        // Returns false while Bluetooth is not fully on, instead of turning it on.
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;

        }
        device = BleVciHelper.getRemoteDevice(address);
        if (device == null) {
            Log.e("BluetoothSocketClient", ">>>adapter.getRemoteDevice is null");
            return false;
        }

        // 连接之前停止搜索
        if (adapter.isDiscovering()) {
            // Discovery is cancelled before connecting, because an ongoing inquiry slows RFCOMM
            // connection setup.
            adapter.cancelDiscovery();
        }
        // The insecure variant does not require an authenticated link key on the channel.
        try {
            // 通过SPP的UUID创建socket
            socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
        } catch (Exception e) {
            Log.e("BluetoothSocketClient", ">>>getInputStream：" + e.getMessage());
            return false;
        }
        // socket.connect blocks the calling thread until the link is up or an IOException is
        // thrown, so callers should run this off the main thread; the streams are fetched only
        // after it succeeds.
        try {
            // 关闭
            closeStreams();
            // 建立连接
            socket.connect();
            comPort = socket.getInputStream();
            outputStream = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            // On failure the socket and both streams are closed and cleared, so the next connect
            // starts from nothing, and false is returned.
            Log.e("BluetoothSocketClient", ">>>connect：" + device.getAddress() + "--->"
                    + e.getMessage());
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception e1) {
                // ignored
            }
            closeStreams();
        }
        return false;
    }

    @Override
    public final String getAddress() {
        // Returns the device this instance last looked up, even after the shared socket has been
        // closed.
        return device == null ? null : device.getAddress();
    }

    @Override
    public final boolean isBusy() {
        // True only while there is a shared socket and it reports connected.
        if (socket == null) {
            return false;
        }
        return socket != null && socket.isConnected();
    }


    /**
     * @return 读取的字节数，输入流不存在时返回-1
     */
    @Override
    public final int write(int writeSize, byte[] writeBytes) {
        // Fills writeBytes with up to writeSize bytes from the input stream, blocking until data
        // arrives, and returns the count. The result is -1 at end of stream or when no stream is
        // open, and 0 after an I/O error, which also closes the link.
        int size = 0;
        // 输入流不存在
        InputStream in = comPort;
        if (in == null) {
            return -1;
        }
        try {
            size = in.read(writeBytes, 0, writeSize);
        } catch (IOException e) {
            // 读取异常时关闭连接
            isConnected();
        }
        return size;
    }

    @Override
    public final byte[] read() {
        // Returns an empty array, because incoming data is taken through write.
        return new byte[0];
    }

    /**
     * Ignores the listener, so this transport delivers no asynchronous results.
     */
    @Override
    public final void setPosition(CallbackAdapter listener) {
    }

    @Override
    public final boolean verify(byte[] sends) {
        boolean result = false;
        // Sends only while the shared socket is connected, writing the whole array in one write
        // and flush without splitting it; a write error closes the link and returns false.
        if (isBusy()) {
            if (outputStream != null) {
                try {
                    outputStream.write(sends);
                    outputStream.flush();
                    result = true;
                } catch (IOException e) {
                    // 发送失败时关闭连接
                    isConnected();
                }
            }
        }
        return result;
    }
}
