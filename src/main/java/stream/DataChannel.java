package stream;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import endpoint.DeviceEndpoint;
import spp.SppConnection;

/**
 * The RFCOMM socket of an SPP connection.
 */
public final class DataChannel {
    private static final String TAG = "DataChannel";

    public BluetoothSocket socket;
    public InputStream input;
    public OutputStream output;
    public String address;
    public boolean secure = true;
    /**
     * Told of the outcome of each connect.
     */
    public SppConnection owner;

    /**
     * Opens the socket to the endpoint's service; false when the device is unknown or the connect
     * fails.
     */
    public synchronized boolean connect(DeviceEndpoint endpoint) {
        release();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(endpoint.address)) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(endpoint.address);
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        try {
            socket = secure ? device.createRfcommSocketToServiceRecord(endpoint.uuid)
                    : device.createInsecureRfcommSocketToServiceRecord(endpoint.uuid);
            socket.connect();
            input = socket.getInputStream();
            output = socket.getOutputStream();
            address = endpoint.address;
        } catch (IOException e) {
            Log.e(TAG, "connect failed: " + e.getMessage());
            release();
            if (owner != null) {
                owner.callbacks.notifyStateChanged(this, 0, 1);
            }
            return false;
        }
        if (owner != null) {
            owner.callbacks.notifyStateChanged(this, 2, 0);
        }
        return true;
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public boolean isConnected(String address) {
        return isConnected() && address != null && address.equals(this.address);
    }

    public void write(byte[] data) throws IOException {
        OutputStream out = output;
        if (out == null) {
            throw new IOException("channel closed");
        }
        out.write(data);
        out.flush();
    }

    /**
     * Blocks until bytes arrive; -1 at the end of the stream.
     */
    public int read(byte[] buffer) throws IOException {
        InputStream in = input;
        if (in == null) {
            throw new IOException("channel closed");
        }
        return in.read(buffer);
    }

    public synchronized void release() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e.getMessage());
            }
        }
        socket = null;
        input = null;
        output = null;
    }
}
