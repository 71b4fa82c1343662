package app.comm.channel;

import usb.serial.UsbSerialPort;

/**
 * Reader loop of a Kc501Device: moves what the serial port receives into the device buffer until
 * the device stops.
 */
public class WorkerTask implements Runnable {
    public Kc501Device reader;
    public UsbSerialPort serialPort;

    @Override
    public void run() {
        byte[] data = new byte[512];
        while (reader != null && reader.running.get()) {
            int count = serialPort.read(data, data.length, 100);
            if (count <= 0) {
                continue;
            }
            synchronized (UsbLock.class) {
                if (reader.buffer != null) {
                    reader.buffer.writeBytes(data, 0, count);
                }
            }
            if (reader.callback != null) {
                reader.callback.onDataReceived(data, count);
            }
        }
    }
}
