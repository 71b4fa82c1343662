package usb.serial;

import com.draronex.diagnostic.rpc.serialport.SerialPort;

/**
 * The tty node a USB VCI can also be reached through (/dev/ttyACM0).
 */
public final class SerialPortHolder {
    public SerialPort serialPort;
}
