package com.draronex.diagnostic.rpc.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device node (/dev/ttyS*, /dev/ttyACM*), put into raw mode at the given baud rate.
 */
public class SerialPort {
    private static final String TAG = "SerialPort";

    private final File device;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write access to " + device.getAbsolutePath());
        }
        this.device = device;
        configure(baudrate);
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device);
    }

    /**
     * Sets the line with stty; a node that is not a tty (or a missing stty) keeps its settings.
     */
    private void configure(int baudrate) {
        try {
            Process process = new ProcessBuilder("stty", "-F", device.getAbsolutePath(),
                    String.valueOf(baudrate), "raw", "-echo").redirectErrorStream(true).start();
            if (process.waitFor() != 0) {
                Log.e(TAG, "stty failed on " + device.getAbsolutePath());
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "stty unavailable: " + e.getMessage());
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * What has arrived, waiting up to 20 ms for the first byte; an empty array when nothing came.
     */
    public byte[] read() throws IOException {
        long start = System.currentTimeMillis();
        while (inputStream.available() == 0) {
            if (System.currentTimeMillis() - start >= 20) {
                return new byte[0];
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return new byte[0];
            }
        }
        byte[] buffer = new byte[Math.max(inputStream.available(), 1)];
        int count = inputStream.read(buffer);
        if (count <= 0) {
            return new byte[0];
        }
        if (count == buffer.length) {
            return buffer;
        }
        byte[] data = new byte[count];
        System.arraycopy(buffer, 0, data, 0, count);
        return data;
    }

    public boolean send(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e.getMessage());
            return false;
        }
    }

    public void close() {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
