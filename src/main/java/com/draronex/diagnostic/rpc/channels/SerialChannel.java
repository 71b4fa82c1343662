/*
 * A channel on a serial device. open checks the device path and baud rate, closes any port already
 * held, and opens a new SerialPort on that path. Both streams come straight from that port.
 */
package com.draronex.diagnostic.rpc.channels;

import android.text.TextUtils;

import com.draronex.diagnostic.rpc.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口代理
 */
public final class SerialChannel extends Channel {

    public String devicePath; // 驱动路径
    public int baudRate = 115200; // 波特率
    public SerialPort serialPort;

    @Override
    public InputStream getInputStream() {
        return this.serialPort.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return this.serialPort.getOutputStream();
    }

    @Override
    public void closeStreams() {
        if (this.serialPort != null) this.serialPort.close();
    }

    @Override
    public void open() throws Exception {
        // A baud rate of 9600 or below is rejected, so the default 115200 passes. Example: 9600
        // throws, while 19200 is accepted.
        if (TextUtils.isEmpty(this.devicePath) || this.baudRate <= 9600)
            throw new Exception("serial port parameters invalid.");

        // Closing the old port first means a repeated open does not leave two ports held on the
        // device.
        if (this.serialPort != null) this.serialPort.close();

        try {
            this.serialPort = new SerialPort(new File(this.devicePath), this.baudRate, 0);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
    }
}
