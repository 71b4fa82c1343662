/*
 * Drives a serial port for the diagnostic engine, choosing the action from the request's item
 * count. Count 0 powers the interface and opens the port, 1 sends a payload and waits for one
 * reply, and 2 sets how long that wait may last. Every handled case writes the request back into
 * the shared context buffer, with a status or a reply body, and sends it. Case 1 depends on the
 * port opened by case 0 and on the timeout set by case 2, and both are kept in this object's
 * fields.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SystemProperties;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.pelnezo.DavmClient;
import app.diagnosis.update.IntCodes;
import serialport.SerialPortReader;
import app.comm.channel.FilePacket;
import app.comm.channel.PortResolver;

public final class SerialPortCommand extends BaseProcessor {
    public SerialPortReader serialPort;
    /**
     * Upper bound in milliseconds on the wait for a reply in case 1. Only case 2 sets it here;
     * until then it is zero as a Java long field, and the wait loop never runs.
     */
    public long readTimeoutMs;
    /**
     * Case 1 takes replies from this queue, and nothing in this class adds to it, so whatever
     * fills it must run while the polling loop waits.
     */
    public ConcurrentLinkedQueue<byte[]> receiveQueue;
    /**
     * When true, case 1 logs each sent payload as hex.
     */
    public boolean debugLog;

    public SerialPortCommand(DiagnosisController controller, int state) {
        super(controller, state);
    }

    @Override
    public final void onStart(int typeCode) {

    }

    @Override
    public final void onStop(int typeCode) {

    }

    @Override
    public final boolean onUserInput(UserInput command) {
        return false;
    }

    @Override
    public final void handleMessage(DAVMServiceClient davm, FilePacket request, DAVMNotification notification) {
        int itemCount = DiagnosisUtils.getItemCount(request);
        int ret;
        SerialPortReader serialPortReader = serialPort;
        // Item counts other than 0, 1 and 2 fall to default and send no reply at all.
        switch (itemCount) {
            case 0:
                Context ctx = AppContextProvider.getContext();
                DeviceCompat.isVciDevice(ctx);
                DeviceCompat.powerOnVci(ctx);
                //延时100毫秒
                DataUtils.sleepQuietly(100);
                // After minusOne, mode 0 reads the RV marker from a system property and mode 1
                // reads it from the "draronex_characters" system setting. Any other mode is treated
                // as not RV.
                int deviceMode = IntCodes.minusOne(DeviceCompat.getDeviceMode(AppContextProvider.getContext()));
                boolean rvDevice;
                if (deviceMode != 0) {
                    if (deviceMode != 1) {
                        rvDevice = false;
                    } else {
                        String characters = Settings.System.getString(AppContextProvider.getContext().getContentResolver(),
                                "draronex_characters");
                        rvDevice = (TextUtils.isEmpty(characters) ? "" : characters).contains("RV");
                    }
                } else {
                    rvDevice = SystemProperties.get("ro.product.characters").contains("RV");
                }
                DeviceCompat.pulseWireRts(ctx, rvDevice);
                // The port path comes from the model profile first, then from PortResolver, and
                // /dev/ttyS4 is the last fallback.
                String serialPortPath = context.settings.getModelProfile().getCustomSerialPort();
                if (TextUtils.isEmpty(serialPortPath)) {
                    serialPortPath = PortResolver.findSerialPortPath(AppContextProvider.getContext());
                }
                if (TextUtils.isEmpty(serialPortPath)) {
                    serialPortPath = "/dev/ttyS4";
                }
                // Only the part before the last '|' is kept, e.g. "a|b|c" becomes "a|b"; a path
                // without '|' is used unchanged.
                if (serialPortPath.contains("|")) {
                    serialPortPath = serialPortPath.substring(0, serialPortPath.lastIndexOf("|"));
                }
                Log.d("PtTpms", ">>>>>>>>>当前通讯的串口:" + serialPortPath);
                // Status 65530 is reported when open succeeds and 65532 when it throws
                // IOException. Either way the request is sent back, so the caller gets an answer
                // in both cases.
                try {
                    serialPortReader.open(serialPortPath, this);
                    ret = 65530;
                } catch (IOException e) {
                    Log.e("PtTpms", ">>>>>>>>>打开串口失败:" + serialPortPath);
                    ret = 65532;
                }
                DiagnosisUtils.setStatus(request, ret);
                request.writeTo(this.context.buffer);
                DiagnosisUtils.stampTime(context.parameter);
                DAVMParameter parameter = context.parameter;
                DiagnosisUtils.sendContent(context.buffer, parameter, context);
                break;
            case 1:
                ByteReader reader = new ByteReader();
                byte[] sendBytes = request.getBody();
                int position = request.getBodyIndex();
                reader.data = sendBytes;
                reader.position = position;
                byte[] msg = reader.readBytes();
                // Clearing before sending drops replies left over from an earlier exchange, so the
                // next item polled belongs to this send.
                receiveQueue.clear();
                serialPortReader.port.send(msg);

                if (debugLog) {
                    int length = msg.length;
                    if (msg.length > 0) {
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < length; i++) {
                            // Each byte is masked to 0..255 and printed as two uppercase hex
                            // digits and a space, e.g. {0x01, (byte) 0xAB} logs "01 AB ".
                            String hex = String.format(Locale.ENGLISH, "%02X ", msg[i] & 0xFF);
                            builder.append(hex);
                        }
                        Log.d("serialPort:send->", builder.toString());
                    }
                }
                byte[] recvBuf = null;
                long startTime = System.currentTimeMillis();
                // Busy-polls the queue without sleeping until an item arrives or readTimeoutMs
                // elapses; only the first queued item is used.
                while (System.currentTimeMillis() - startTime < readTimeoutMs) {
                    recvBuf = receiveQueue.poll();
                    if (recvBuf != null) {
                        break;
                    }
                }
                // A timeout is only logged; the reply is still built from recvBuf, which may be
                // null or empty here.
                if (recvBuf == null || recvBuf.length == 0) {
                    Log.e("SerialPort", ">>>>>read data null,receive timeout," + System.currentTimeMillis());
                }
                // The reply body is the received bytes wrapped by withLengthPrefix, and the header
                // is marked with selected index 65530.
                byte[] responseMsg = ByteUtils.withLengthPrefix(recvBuf);
                request.setBody(responseMsg);
                request.getHeader().getFixedHeader().setSelectedIndex(65530);
                request.writeTo(this.context.buffer);
                DiagnosisUtils.stampTime(context.parameter);
                DAVMParameter parameter1 = context.parameter;
                DiagnosisUtils.sendContent(context.buffer, parameter1, context);
                break;
            case 2:
                reader = new ByteReader();
                byte[] sendTimeOutLen = request.getBody();
                int timeOutPosition = request.getBodyIndex();
                reader.data = sendTimeOutLen;
                reader.position = timeOutPosition;
                // The timeout is read from the body as an unsigned 32-bit value, and a {0, 0} body
                // acknowledges it.
                readTimeoutMs = reader.readUInt32();
                request.setBody(new byte[]{0, 0});
                request.getHeader().getFixedHeader().setSelectedIndex(65530);
                request.writeTo(this.context.buffer);
                DiagnosisUtils.stampTime(context.parameter);
                DAVMParameter parameter2 = context.parameter;
                DiagnosisUtils.sendContent(context.buffer, parameter2, context);
                // This runs after the acknowledgement is sent. Any value from 10000 to 60000
                // inclusive is raised to 60000, e.g. 15000 becomes 60000, while 5000 and 70000
                // stay as sent.
                if (readTimeoutMs >= 10000L && readTimeoutMs <= 60000L) {
                    readTimeoutMs = 60000L;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void handleDummyMessage(DavmClient davm, FilePacket request, DummyDAVMNotification notification) {
        // handleMessage never uses its client or notification arguments, so passing null for both
        // is enough to reuse it.
        handleMessage(null, request, null);
    }
}
