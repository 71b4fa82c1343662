/*
 * A channel over a Bluetooth RFCOMM socket to a bonded device. open creates a socket for the
 * Serial Port Profile UUID, connects it and keeps its input and output streams. closeStreams
 * closes the socket and both streams, then clears all three references.
 */
package com.draronex.diagnostic.rpc.channels;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙Socket代理
 */
public final class BluetoothChannel extends Channel {

    /**
     * Must be set before open. A null or unbonded device makes open close the channel and return
     * without a socket.
     */
    public BluetoothDevice device;
    public BluetoothSocket socket;
    public InputStream is;
    public OutputStream os;

    @Override
    public InputStream getInputStream() {
        return this.is;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.os;
    }

    @Override
    public void closeStreams() {
        // The socket closes first. If any close throws, the later ones in this block are skipped,
        // but finally still nulls all three fields.
        try {
            this.socket.close();
            this.os.close();
            this.is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            this.socket = null;
            this.os = null;
            this.is = null;
        }
    }

    @Override
    public void open() throws IOException {
        final BluetoothDevice device = this.device; // keep a copy

        if (device == null || device.getBondState() != BluetoothDevice.BOND_BONDED) {
            this.close();
            return;
        }

        try {
            final String uuidSPP = "00001101-0000-1000-8000-00805f9b34fb";

            // Both branches of the empty check give the same SPP UUID string.
            this.socket = device.createRfcommSocketToServiceRecord(UUID.fromString(
                    TextUtils.isEmpty(uuidSPP) ? "00001101-0000-1000-8000-00805f9b34fb" : uuidSPP));
            // connect blocks until the socket is connected or throws IOException.
            if (!this.socket.isConnected()) this.socket.connect();

            // Streams are taken only from a connected socket; otherwise the channel is closed and
            // the streams stay unset.
            if (!this.socket.isConnected()) {
                this.close();
            } else {
                this.is = this.socket.getInputStream();
                this.os = this.socket.getOutputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
