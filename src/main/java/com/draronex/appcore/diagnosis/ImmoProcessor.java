/*
 * Relays immobilizer-box traffic between diagnosis requests and a USB serial device, answering
 * each request in place with a status and a body. handleMessage first checks the model profile,
 * then dispatches on the request's item count. Count 0 opens and configures the port and starts a
 * background Kc501Device reader, count 1 writes the request bytes and waits for a reply, and count
 * 2 sets the timeout that count 1 uses. In the framed read path, received bytes accumulate in
 * buffer at writeIndex across loop iterations and are cut into frames by scanFramesByKey or
 * scanFramesByLength. When the device check fails, finished is set and a connect prompt is shown
 * until onUserInput gets key 1 or onStop runs.
 */
package com.draronex.appcore.diagnosis;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.draronex.appcore.diagnosis.message.MsgMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.comm.channel.Kc501Device;
import app.comm.channel.UsbDeviceEx;
import app.comm.channel.UsbLock;
import app.comm.channel.WorkerTask;
import app.pelnezo.DavmClient;
import state.DeviceState;
import usb.serial.UsbDeviceMatcher;
import usb.serial.UsbSerialDriver;
import usb.serial.UsbSerialPort;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ImmoProcessor extends BaseProcessor {

    /**
     * Receive buffer for the framed read path; bytes from the reader are appended at writeIndex,
     * and frames are located by offset into it.
     */
    public byte[] buffer;
    /**
     * Count of valid bytes in buffer. It survives between reads so a partial frame can be
     * completed, and is reset to 0 after a full frame or when no 0x80 marker is found.
     */
    public int writeIndex;
    /**
     * Set while the connect prompt is pending, and reported by isReadProcessor; volatile so writes
     * from handleMessage and onUserInput are visible to other threads.
     */
    public volatile boolean finished;
    /**
     * Read timeout in milliseconds for the data exchange, set only by item count 2. It starts at
     * 0, so reads made before that give up almost at once.
     */
    public long timeout;

    /**
     * Instantiates a new Immo processor.
     *
     * @param context the controller
     * @param serviceId  the service id
     */
    public ImmoProcessor(DiagnosisController context, int serviceId) {
        super(context, serviceId);
    }

    @Override
    public final boolean isReadProcessor() {
        return finished;
    }

    @Override
    public final void onStart(int serviceId) {
        // Only when no device is recorded and the access request succeeds does this pause one
        // second before returning; an interruption is just printed.
        if (context.usbDevice == null && UsbDeviceEx.getUsbProvider(context.context).requestDeviceAccess()) {
            Log.d("IMMOProcessor", "detect a kc501 device manually.");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onStop(int serviceId) {
        // Clears the prompt state, so a stopped processor no longer reports itself as a read
        // processor.
        finished = false;
    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket request,
                                    DAVMNotification notification) {
        // Without immo-box support in the model profile, the request is answered at once with
        // status 65532 and USB is not touched.
        if (!context.settings.getModelProfile().getSupportImmoBox()) {
            DiagnosisUtils.setStatus(request, 65532);
            request.writeTo(context.buffer);
            DiagnosisUtils.stampTime(context.parameter);
            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.sendParameterAndReset();
            return;
        }
        UsbDeviceEx usb = context.usbDevice;
        if (usb != null) {
            UsbDevice usbDevice = usb.usbDevice;
            // Operator precedence makes this null-or-(not direct and not dongle); direct diagnosis
            // devices and dongles skip to the connect prompt below.
            if (usbDevice == null || !UsbDeviceMatcher.isDirectDiagnosisDevice(usbDevice)
                    && !UsbDeviceMatcher.isDiagnosisDongle(usb.usbDevice)) {
                // Item count selects the operation: 0 opens the port, 1 exchanges data, 2 sets the
                // timeout. Any other count sends nothing and returns.
                switch (DiagnosisUtils.getItemCount(request)) {
                    case 0: {
                        UsbDeviceEx dev = context.usbDevice;
                        // Starts the device wrapper if it is not running, before its USB device is
                        // checked again.
                        if (!dev.running.get()) {
                            dev.start();
                        }
                        UsbDevice devUsb = dev.usbDevice;
                        if (devUsb == null || !UsbDeviceMatcher.isDirectDiagnosisDevice(devUsb)
                                && !UsbDeviceMatcher.isDiagnosisDongle(dev.usbDevice)) {
                            boolean opened;
                            // The open is attempted once per device object; later calls reuse
                            // openResult, so a failed open is not retried on this object.
                            if (dev.openAttempted) {
                                opened = dev.openResult;
                            } else {
                                dev.openAttempted = true;
                                boolean result = dev.connected = dev.serialDevice.openUsb();
                                dev.openState.set(result);
                                opened = dev.connected;
                                dev.openResult = opened;
                            }
                            if (opened) {
                                UsbSerialPort port = dev.serialDevice;
                                // Devices that are not CDC, direct, dongle or STM vendor get
                                // vendor control transfers instead of line coding. A failing step
                                // only logs, and parity, flow control and pin-out are set either
                                // way.
                                if (!port.configured) {
                                    UsbSerialDriver driver = port.driver;
                                    if (!UsbDeviceMatcher.isCdcDevice(driver.usbDevice)
                                            && !UsbDeviceMatcher.isDirectDiagnosisDevice(driver.usbDevice)
                                            && !UsbDeviceMatcher.isDiagnosisDongle(driver.usbDevice)
                                            && driver.usbDevice.getVendorId() != UsbDeviceMatcher.VID_STM) {
                                        // baud rate through vendor requests
                                        if (driver.controlOut(154, 4882, 52355) < 0
                                                || driver.controlOut(154, 3884, 7) < 0
                                                || driver.checkState("set_baud_rate", new int[]{159, 238}) == -1
                                                || driver.controlOut(154, 10023, 0) < 0) {
                                            Log.i(driver.tag, "SetBaudRate failed!");
                                        }
                                    } else {
                                        // line coding for 115200 baud
                                        byte[] lineCoding = driver.lineCodingBuffer();
                                        lineCoding[0] = (byte) 0;
                                        lineCoding[1] = (byte) 194;
                                        lineCoding[2] = (byte) 1;
                                        lineCoding[3] = (byte) 0;
                                        driver.sendClassRequest(32, lineCoding);
                                    }
                                    port.driver.setParity();
                                    port.driver.setFlowControl();
                                    port.driver.setPinOut(0);
                                }
                                Kc501Device task = dev.heartbeatService;
                                // A new background reader is made only when none exists or the old
                                // one stopped. The wrapper keeps it as heartbeatService, which
                                // both read paths below poll.
                                if (task == null || !task.running.get()) {
                                    UsbSerialPort serialPort = dev.serialDevice;
                                    Kc501Device reader = new Kc501Device(3);
                                    WorkerTask handler = new WorkerTask();
                                    handler.serialPort = serialPort;
                                    handler.reader = reader;
                                    reader.worker = handler;
                                    reader.buffer = null;
                                    reader.callback = null;
                                    dev.heartbeatService = reader;
                                    reader.start();
                                }
                                // The success reply is sent only when the port opened; every
                                // failing path falls through to the 65532 reply below.
                                DiagnosisUtils.setStatus(request, 65530);
                                request.writeTo(context.buffer);
                                DiagnosisUtils.stampTime(context.parameter);
                                DiagnosisUtils.sendContent(context.buffer, context.parameter, context);
                                return;
                            }
                        }
                        DiagnosisUtils.setStatus(request, 65532);
                        request.writeTo(context.buffer);
                        DiagnosisUtils.stampTime(context.parameter);
                        DiagnosisUtils.sendContent(context.buffer, context.parameter, context);
                        break;
                    }
                    case 1: {
                        UsbDeviceEx connected = context.usbDevice;
                        int deviceType = connected.getDeviceType();
                        // A stopped device maps through value 4, otherwise through its device
                        // type. The resulting ordinal picks the polling read (0), the framed read
                        // (1, 2) or an empty 65532 reply.
                        int status = DeviceState.ordinal(!connected.running.get() ? 4 : deviceType);
                        switch (status) {
                            case 0: {
                                UsbDeviceEx dev = context.usbDevice;
                                ByteReader reader = new ByteReader();
                                reader.data = request.getBody();
                                reader.position = request.getBodyIndex();
                                // The body holds one length-prefixed byte block; an empty block
                                // means read without sending.
                                final byte[] writeData = reader.readBytes();
                                if (writeData.length > 0) {
                                    logHex(writeData, "IMMOProcessor:send", writeData.length);
                                    if (!dev.connected || !dev.sendBytes(1000, writeData)) {
                                        Log.d("IMMOProcessor", "数据写入失败...");
                                    }
                                }
                                // The wait clock starts after the write, so the timeout covers
                                // only the reply.
                                long startTime = System.currentTimeMillis();
                                byte[] data = new byte[0];
                                // Polls the reader buffer under UsbLock until bytes arrive or
                                // timeout passes. Everything readable is taken in one go.
                                do {
                                    // A stopped reader yields no bytes, so in that case this
                                    // timeout is the only way out of the loop.
                                    if (System.currentTimeMillis() - startTime > timeout) {
                                        Log.d("IMMOProcessor", "read timeout.");
                                        break;
                                    }
                                    Kc501Device device = dev.heartbeatService;
                                    synchronized (UsbLock.class) {
                                        if (!device.running.get()) {
                                            data = new byte[0];
                                        } else if (device.buffer.isReadable()) {
                                            int readableBytes = device.buffer.readableBytes();
                                            data = new byte[readableBytes];
                                            device.buffer.readBytes(data, 0, readableBytes);
                                        } else {
                                            data = new byte[0];
                                        }
                                    }
                                } while (data.length == 0);
                                logHex(data, "IMMOProcessor:read", data.length);
                                Log.d("IMMOProcessor", "读取结束...");
                                // The reply body is a two-byte big-endian length followed by the
                                // data; 3 bytes read gives {0, 3, d0, d1, d2}.
                                if (data.length > 0) {
                                    DiagnosisUtils.setStatus(request, 65530);
                                    int size = data.length + 2;
                                    byte[] body = new byte[size];
                                    for (int i = 2; i < size; i++) {
                                        body[i] = data[i - 2];
                                    }
                                    int length = data.length;
                                    body[0] = (byte) (length >> 8 & 0xFF);
                                    body[1] = (byte) (length & 0xFF);
                                    request.setBody(body);
                                } else {
                                    // On timeout, the status is 65532 and the body is just a zero
                                    // length.
                                    DiagnosisUtils.setStatus(request, 65532);
                                    request.setBody(new byte[]{0, 0});
                                }
                                request.writeTo(context.buffer);
                                DiagnosisUtils.stampTime(context.parameter);
                                context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                                context.sendParameterAndReset();
                                break;
                            }

                            // 跳转接收报文处理
                            case 1:
                            case 2: {
                                UsbDeviceEx dev = context.usbDevice;
                                ByteReader reader = new ByteReader();
                                reader.data = request.getBody();
                                reader.position = request.getBodyIndex();
                                final byte[] writeData = reader.readBytes();
                                if (writeData.length > 0) {  //发送数据，一次收只能发一次
                                    if (dev != null) {
                                        if (!dev.connected || !dev.sendBytes(1000, writeData)) {
                                            Log.d("IMMOProcessor", "数据写入失败...");
                                        }
                                    }
                                }
                                // 等待接收外部回应结束
                                long startTime = System.currentTimeMillis();
                                // read becomes 1 only when a complete frame is found, and findPkg
                                // then holds that frame for building the reply.
                                int read = 0;
                                FrameMatch findPkg = null;
                                for (;;) {
                                    long currentTime = System.currentTimeMillis();
                                    long useTime = currentTime - startTime;
                                    if (useTime > timeout) {
                                        Log.d("IMMOProcessor", "read timeout.");
                                        break;
                                    }
                                    // A missing background reader ends the wait at once with
                                    // nothing read.
                                    Kc501Device device = dev != null ? dev.heartbeatService : null;
                                    if (device == null) {
                                        read = 0;
                                        Log.e("IMMOProcessor", ">>>>>>>>>>>>>>>>>>usb disconnect");
                                        break;
                                    }
                                    FrameMatch fp;
                                    try {
                                        // Appends into the free tail of buffer; a non-positive
                                        // result just loops again until the timeout.
                                        int dataRead = device.readInto(buffer, writeIndex, buffer.length - writeIndex);
                                        if (dataRead <= 0) {
                                            continue;
                                        }
                                        writeIndex += dataRead;
                                        Log.d("IMMOProcessor", "this.writeIndex=" + writeIndex);
                                        List<FrameMatch> fpList;
                                        // Device type 3 frames carry their own total length; other
                                        // device types are matched against bytes of the sent
                                        // request.
                                        if (dev.getDeviceType() == 3) {
                                            fpList = scanFramesByLength(this.writeIndex, buffer);
                                        } else {
                                            fpList = scanFramesByKey(writeData, buffer, this.writeIndex);
                                        }
                                        // With no 0x80 marker at all, the received bytes are
                                        // discarded by resetting writeIndex.
                                        if (fpList.size() <= 0) {
                                            writeIndex = 0;
                                            continue;
                                        }
                                        // Only the last entry is checked, since each scanner stops
                                        // at the first incomplete frame. An incomplete frame keeps
                                        // writeIndex so more bytes can be appended after it.
                                        fp = fpList.get(fpList.size() - 1);
                                        if (!fp.found) {
                                            Log.d("IMMOProcessor", "continue receive,current size:" + (writeIndex - fp.startIndex) + ",packsize:" + fp.packetSize + ".");
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                    read = 1;
                                    findPkg = fp;
                                    try {
                                        // length bytes of the matched frame
                                        if (dev.getDeviceType() == 3) {
                                            byte lengthHigh = buffer[fp.startIndex + 1];
                                            byte lengthLow = buffer[fp.startIndex + 2];
                                        } else {
                                            byte lengthHigh = buffer[fp.startIndex + 3];
                                            byte lengthLow = buffer[fp.startIndex + 4];
                                        }
                                        // Resetting writeIndex leaves the frame's bytes in buffer
                                        // for the copy below, while the next call starts filling
                                        // from offset 0.
                                        writeIndex = 0;
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                byte[] data;
                                if (read > 0) {
                                    DiagnosisUtils.setStatus(request, 65530);
                                    int count = findPkg.packetSize;
                                    int idx = findPkg.startIndex;
                                    // A frame that would run past the end of buffer yields an
                                    // empty body, while the status stays 65530.
                                    if (buffer == null || buffer.length == 0 || buffer.length < idx + count) {
                                        data = new byte[]{0, 0};
                                        request.setBody(data);
                                    } else {
                                        // The reply is the whole frame, header included, prefixed
                                        // by its size in two big-endian bytes.
                                        data = new byte[2 + count];
                                        data[0] = (byte) ((count >> 8) & 0xFF);
                                        data[1] = (byte) ((count >> 0) & 0xFF);
                                        System.arraycopy(buffer, idx, data, 2, count);
                                        request.setBody(data);
                                    }
                                } else {
                                    DiagnosisUtils.setStatus(request, 65532);
                                    data = new byte[]{0, 0};
                                    request.setBody(data);
                                }
                                request.writeTo(context.buffer);
                                DiagnosisUtils.stampTime(context.parameter);
                                DiagnosisUtils.sendContent(context.buffer, context.parameter, context);
                                break;
                            }
                            // Any other device status replies 65532 with an empty body, through
                            // sendMessage instead of the direct buffer path.
                            default:
                                DiagnosisUtils.setStatus(request, 65532);
                                request.setBody(new byte[]{0, 0});
                                sendMessage(request);
                        }
                        break;
                    }
                    case 2: {
                        ByteReader reader = new ByteReader();
                        reader.data = request.getBody();
                        reader.position = request.getBodyIndex();
                        // The body carries an unsigned 32-bit timeout; the reply with an empty
                        // body goes out before any adjustment.
                        timeout = reader.readUInt32();
                        byte[] data = new byte[]{0, 0};
                        request.setBody(data);
                        request.writeTo(context.buffer);
                        DiagnosisUtils.stampTime(context.parameter);
                        context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                        context.sendParameterAndReset();
                        Log.d("IMMOProcessor", "current timeout:" + timeout);
                        // Values from 10000 to 60000 are raised to 60000: 15000 becomes 60000,
                        // while 5000 and 70000 stay as given.
                        if (timeout >= 10000 && timeout <= 60000) {
                            timeout = 60000;
                        }
                        break;
                    }
                }
                return;
            }
        }
        // Reached when there is no device, or when it is a direct device or dongle. Access is
        // requested again, finished is set, and the user is asked to connect.
        onStart(21);
        Log.d("IMMOProcessor", "notify user connecting kc501 is required...");
        finished = true;
        MsgMessage msg = new MsgMessage();
        msg.title = "";
        msg.flag = 0;
        msg.index = 0;
        // The text is sent as this literal string with message code 4.
        msg.text = "R.text.ConnectKCXXX";
        context.message.setBody(msg.getBodyStr());
        context.message.setCode(4);
        context.flushMessage();
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket request, DummyDAVMNotification dummyNotify) {
        handleMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput in) {
        // Key 1 answers the connect prompt: the selection is unlocked with 65532 and finished is
        // cleared. Other keys are not consumed.
        if (in.key == 1) {
            context.sendUnlockSelectedKey(65532);
            finished = false;
            return true;
        }
        return false;
    }

    /**
     * Splits the first length bytes of assi into frames. Each frame starts with 0x80, then two
     * bytes equal to sendData[2] and sendData[1], then a big-endian payload size, the payload and
     * one trailing byte, so a frame spans 6 + size bytes. Complete frames are listed with found
     * true, and the scan stops after the first incomplete one, which is listed with found false.
     * For example, with length 10 and 80 s2 s1 00 03 at offset 0, five bytes remain after the
     * header, at least 3 + 1, so a found frame of size 9 is listed and scanning resumes at 9.
     */
    public static ArrayList<FrameMatch> scanFramesByKey(byte[] sendData, byte[] assi, int length) {
        ArrayList<FrameMatch> pList = new ArrayList<FrameMatch>();
        for (int j = 0; j < length; ) {
            if ((assi[j] & 0xFF) != 0x80) {
                j++;
                continue;
            } else {
                // Fewer than two bytes follow the marker, so the key cannot be compared yet; an
                // incomplete entry with size -1 ends the scan.
                if (length - j - 1 < 2) {
                    FrameMatch p = new FrameMatch();
                    p.found = false;
                    p.packetSize = -1;
                    p.startIndex = j;
                    pList.add(p);
                    break;
                }
                // A marker whose key bytes differ skips three bytes, past the marker and its two
                // key bytes, not just one.
                if ((assi[j + 1] & 0xFF) != (sendData[2] & 0xFF)) {
                    j += 3;
                    continue;
                }
                if ((assi[j + 2] & 0xFF) != (sendData[1] & 0xFF)) {
                    j += 3;
                    continue;
                }
                // The key matched, but the size bytes have not all arrived yet.
                if (length - j - 3 < 2) {
                    FrameMatch p = new FrameMatch();
                    p.found = false;
                    p.packetSize = -1;
                    p.startIndex = j;
                    pList.add(p);
                    break;
                }
                int packetSize = (assi[j + 3] & 0xFF) << 8;
                packetSize = packetSize | (assi[j + 4] & 0xFF);
                if (length - j - 5 >= packetSize + 1) {
                    FrameMatch p = new FrameMatch();
                    p.found = true;
                    p.packetSize = 6 + packetSize;
                    p.startIndex = j;
                    pList.add(p);
                    // The next scan starts right after the frame's trailing byte.
                    j = j + 5 + packetSize + 1;
                } else {
                    FrameMatch p = new FrameMatch();
                    p.found = false;
                    p.packetSize = 6 + packetSize;
                    p.startIndex = j;
                    pList.add(p);
                    break;
                }
            }
        }
        return pList;
    }

    /**
     * Frames here start with 0x80 and a big-endian 16-bit header whose low 12 bits give the whole
     * frame length, the 3 header bytes included. For example, 80 10 05 gives 0x1005 & 0x0FFF = 5,
     * so two more bytes are needed. With them present, a found frame of size 5 is listed and
     * scanning moves on 5 bytes.
     */
    public static ArrayList<FrameMatch> scanFramesByLength(int length, byte[] assi) {
        ArrayList<FrameMatch> pList = new ArrayList<FrameMatch>();
        for (int j = 0; j < length; ) {
            if ((assi[j] & 0xFF) != 0x80) {
                j++;
                continue;
            } else {
                if (length - j - 1 < 2) {
                    FrameMatch p = new FrameMatch();
                    p.found = false;
                    p.packetSize = -1;
                    p.startIndex = j;
                    pList.add(p);
                    break;
                }
                int packetSize = (assi[j + 1] & 0xFF) << 8;
                packetSize = packetSize | (assi[j + 2] & 0xFF);
                packetSize = packetSize & 0x0FFF;
                int rlen = packetSize - 3;
                // A size below the 3-byte header cannot be a frame, so this marker is dropped and
                // the scan moves on one byte.
                if (rlen < 0) {
                    j++;
                    continue;
                }
                if (length - j - 3 >= rlen) {
                    FrameMatch p = new FrameMatch();
                    p.found = true;
                    p.packetSize = packetSize;
                    p.startIndex = j;
                    pList.add(p);
                    j = j + 3 + rlen;
                } else {
                    // An incomplete frame keeps its size so the caller can log how much is still
                    // to come.
                    FrameMatch p = new FrameMatch();
                    p.found = false;
                    p.packetSize = packetSize;
                    p.startIndex = j;
                    pList.add(p);
                    break;
                }
            }
        }
        return pList;
    }

    /**
     * Logs the first len bytes of src as upper-case hex pairs separated by spaces. len must not
     * exceed src.length, and an empty src logs nothing.
     */
    public static void logHex(byte[] src, String label, int len) {
        if (src.length > 0) {
            StringBuilder sb = new StringBuilder(src.length * 3);
            for (int i = 0; i < len; i++) {
                sb.append(String.format(Locale.ENGLISH, "%02X ", (src[i] & 0xFF)));
            }
            Log.d(label, sb.toString());
        }
    }
}
