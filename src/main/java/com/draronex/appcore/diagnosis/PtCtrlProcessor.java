/*
 * Handles control packets from the diagnostic VM service, or routes other packets to
 * sub-processors, depending on a mode fixed at construction. In mode 0, processControl reads a
 * group byte and an id byte from each request body and runs network, logging, channel, file-copy,
 * messaging or handle commands, then usually sends the changed request back as the reply. A few
 * groups unlock a key or hold the reply back instead. In other modes the packet type picks a
 * sub-processor from the payload map: the previous one is stopped, the new one is started once,
 * and user input it cannot take yet waits in attachment for a later packet. The three untyped
 * fields change meaning with the mode, so every cast on them relies on the mode.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.xtool.XtoolManager;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.message.CtrlIDMMessage;
import com.draronex.appcore.diagnosis.message.CtrlMessage;
import com.draronex.appcore.diagnosis.message.CtrlPinMessage;
import com.draronex.appcore.report.ReportInfoSetter;
import com.draronex.appcore.report.ReportRecorder;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.DateFormatter;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SharedPrefsCache;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.MyExport;

import app.pelnezo.DavmClient;
import app.files.FileUtils;
import app.comm.channel.FilePacket;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

//控制类：mode 为 0 时处理 PT 控制命令，否则按处理器 id 分发给子处理器
public final class PtCtrlProcessor extends BaseProcessor {
    //mode 为 0 时保存诊断路径，否则为处理器 id 到子处理器的映射
    public Serializable payload;
    //mode 为 0 时保存待回复的请求，否则为当前子处理器
    public Object currentProcessor;
    //mode 为 0 时为正在读取的 ByteReader，否则为未处理的用户输入
    public Object attachment;
    /**
     * Chooses the behaviour of every override: 0 means control handling, any other value means
     * dispatch to sub-processors. The package callbacks act only when the value is exactly 1.
     */
    public final int mode;

    /**
     * The mode cannot change after construction, so the meaning of payload, currentProcessor and
     * attachment stays fixed for the object's life.
     */
    public PtCtrlProcessor(DiagnosisController context, int processorId, int mode) {
        super(context, processorId);
        this.mode = mode;
    }

    @Override
    public final void onStart(int lastPid) {
        // Mode 0 keeps no per-session state here, so starting does nothing.
        switch (mode) {
            case 0:
                break;
            default:
                // Drops any input parked by onUserInput, so a new session never replays input from
                // an earlier one.
                attachment = null;
                break;
        }
    }

    @Override
    public final void onStop(int nextPid) {
        switch (mode) {
            case 0:
                break;
            default: {
                // The active sub-processor is stopped with the id of the processor that comes
                // next, so it can tell where control goes.
                BaseProcessor processor = (BaseProcessor) currentProcessor;
                if (processor != null) {
                    processor.stop(nextPid);
                }
                attachment = null;
                break;
            }
        }
    }

    @Override
    public void onPackageInfo(DiagnosticPackageInfo packageInfo) {
        switch (mode) {
            case 1:
                // In dispatch mode payload must be a HashMap whose values are BaseProcessor; each
                // non-null entry gets the package info.
                for (BaseProcessor processor : (Collection<BaseProcessor>) ((HashMap) payload).values()) {
                    if (processor != null) {
                        processor.onPackageInfo(packageInfo);
                    }
                }
                // Clearing the current sub-processor makes the next packet start its processor
                // again through the lastPid = -1 path, instead of treating it as already active.
                currentProcessor = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void onPackageUpdate(DiagnosticPackageInfo packageInfo) {
        switch (mode) {
            case 1:
                // Forwards the update to each registered sub-processor but, unlike onPackageInfo,
                // keeps the current one active.
                for (BaseProcessor processor : (Collection<BaseProcessor>) ((HashMap) payload).values()) {
                    if (processor != null) {
                        processor.onPackageUpdate(packageInfo);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Types 0 to 4 build a broadcast that is sent at the end. Types 1 and 3 below API 29 toggle
     * Wi-Fi directly through WifiManager and return with no broadcast. Types 5 and 6 read their
     * settings from the ByteReader that processControl left in attachment and report the outcome
     * through the request's selected index. Other types return with no action.
     */
    public void changeNetwork(FilePacket diagRequest, int type) {
        Intent intent = new Intent();
        // This default action is kept for types 0 to 3 and is replaced only by type 4.
        intent.setAction("com.draronex.action.IFACECHANGE");
        Log.i("PtCtrlProcessor", "type: " + type);
        switch (type) {
            case 0:
                intent.putExtra("to", "wifi");
                break;
            case 1:
                // On API 29 and above apps can no longer switch Wi-Fi themselves, so the request
                // goes out as a broadcast with "TurnoffWifi" instead.
                if (Build.VERSION.SDK_INT < 29) {
                    WifiManager wifiManager = (WifiManager) AppContextProvider.getContext().getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(false);
                    return;
                } else {
                    intent.putExtra("to", "TurnoffWifi");
                }
                break;
            case 2:
                intent.putExtra("to", "TurnonEth0");
                break;
            case 3:
                // Mirrors type 1: a direct enable below API 29, otherwise a "TurnonWifi"
                // broadcast.
                if (Build.VERSION.SDK_INT < 29) {
                    WifiManager wifiManager = (WifiManager) AppContextProvider.getContext().getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                    return;
                } else {
                    intent.putExtra("to", "TurnonWifi");
                }
                break;
            case 4:
                Log.i("PtCtrlProcessor", "changeNetwork: " + type);
                // Type 4 swaps in a different action and adds the new-task flag, so only the dhcp
                // extra travels with it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.draronex.net.dhcp");
                intent.putExtra("dhcp", "dchp");
                break;
            case 5:

                // attachment holds the reader that processControl placed after the group and id
                // bytes, so this path works only when called from processControl.
                ByteReader byteReader3 = (ByteReader) attachment;
                if (diagRequest != null && byteReader3 != null) {
                    // The result of readBytes is not used. It runs before the fields, in the same
                    // way as the other body-carrying commands in processControl.
                    byteReader3.readBytes();
                    // Five unsigned 32-bit values follow in a fixed order: address, gateway,
                    // netmask, then two DNS servers. Each is turned into text by
                    // DataUtils.ipToString.
                    long ip = byteReader3.readUInt32();
                    long gateWay = byteReader3.readUInt32();
                    long netMask = byteReader3.readUInt32();
                    long dns1 = byteReader3.readUInt32();
                    long dns2 = byteReader3.readUInt32();

                    String IP = DataUtils.ipToString(ip);
                    String gateWay1 = DataUtils.ipToString(gateWay);
                    String netMask1 = DataUtils.ipToString(netMask);
                    String dns11 = DataUtils.ipToString(dns1);
                    String dns21 = DataUtils.ipToString(dns2);
                    Log.i("DOIP5", ">>>ip: " + IP);
                    Log.i("DOIP5", ">>>gateWay: " + gateWay1);
                    Log.i("DOIP5", ">>>netMask: " + netMask1);
                    Log.i("DOIP5", ">>>dns1: " + dns11);
                    Log.i("DOIP5", ">>>dns2: " + dns21);
                    try {
                        ((XtoolManager) AppContextProvider.getContext().getSystemService("draronex_service")).
                                setIPaddress(IP, gateWay1, netMask1, dns11, dns21);
                        // Selected index 1 marks success and 0 marks failure. The request is sent
                        // back by processControl after this method returns.
                        diagRequest.getHeader().getFixedHeader().setSelectedIndex(1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        diagRequest.getHeader().getFixedHeader().setSelectedIndex(0);
                    }
                } else {
                    diagRequest.getHeader().getFixedHeader().setSelectedIndex(0);
                }
                // Returns rather than breaks, so no broadcast is sent for this type.
                return;
            case 6:
                ByteReader byteReader4 = (ByteReader) attachment;
                if (diagRequest != null && byteReader4 != null) {
                    byteReader4.readBytes();
                    // Unlike type 5, the four fields arrive as UTF-8 strings: address, gateway,
                    // then the start and end of an address range.
                    String ip = byteReader4.readString("UTF-8");
                    String gateWay = byteReader4.readString("UTF-8");

                    String ipStart = byteReader4.readString("UTF-8");
                    String ipEnd = byteReader4.readString("UTF-8");

                    Log.i("DOIP6", ">>>ip: " + ip);
                    Log.i("DOIP6", ">>>gateWay: " + gateWay);
                    Log.i("DOIP6", ">>>ipStart: " + ipStart);
                    Log.i("DOIP6", ">>>ipEnd: " + ipEnd);
                    try {
                        ((XtoolManager) AppContextProvider.getContext().getSystemService("draronex_service"))
                                .setDoIPaddress(ip, gateWay, ipStart, ipEnd);
                        diagRequest.getHeader().getFixedHeader().setSelectedIndex(1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        diagRequest.getHeader().getFixedHeader().setSelectedIndex(0);
                    }

                } else {
                    diagRequest.getHeader().getFixedHeader().setSelectedIndex(0);
                }
                return;
            default:
                return;
        }
        // Reached only by types 0 to 4 when they did not return early.
        AppContextProvider.getContext().sendBroadcast(intent);
    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket request, DAVMNotification notification) {
        // Mode 0 treats every packet as a control command. Any other mode routes the packet by its
        // header type.
        switch (mode) {
            case 0:
                processControl(client, request, notification);
                break;
            default: {
                int processorId = request.getHeader().getFixedHeader().getType();
                // The lookup boxes the type to an Integer, so the map must be keyed by Integer ids
                // for a match.
                BaseProcessor processor = (BaseProcessor) ((HashMap) payload).get(processorId);
                if (processor == null) {
                    Log.d("V1DiagProcessor", "no processor found for " + processorId);
                    // With no matching processor, the key is unlocked with 65532 so the sender is
                    // not left waiting.
                    context.sendUnlockSelectedKey(65532);
                } else {
                    BaseProcessor last = (BaseProcessor) currentProcessor;
                    // Switching happens only when the target differs from the active processor, so
                    // repeated packets for the same id go straight to dispatch.
                    if (processor != last) {
                        int lastPid;
                        if (last != null) {
                            lastPid = last.id;
                            // The outgoing processor is stopped with the incoming id before
                            // currentProcessor is replaced. The log below still reads the old
                            // processor, because the field is cleared only afterwards.
                            last.stop(processorId);
                            Log.d("V1DiagProcessor",
                                    "current\uff1a " + processor.getClass().getSimpleName() + ",last:"
                                    + ((BaseProcessor) currentProcessor).getClass().getSimpleName());
                            currentProcessor = null;
                        } else {
                            Log.d("V1DiagProcessor", "first processor is " + processor.getClass().getSimpleName());
                            lastPid = -1;
                        }
                        currentProcessor = processor;
                        AtomicBoolean started = processor.started;
                        // The started flag makes onStart run once per processor even if it becomes
                        // current several times. lastPid is the previous processor's id, or -1
                        // when none was active.
                        if (!started.get()) {
                            started.set(true);
                            processor.onStart(lastPid);
                        }
                    }
                    UserInput input = (UserInput) attachment;
                    if (input != null) {
                        int index = input.index;
                        // Parked input is offered only if it targets no processor (index -1 or
                        // less) or this one. It is cleared only when handleInput takes it;
                        // otherwise it stays for a later packet.
                        if ((index <= -1 || index == processorId) && processor.handleInput(input)) {
                            attachment = null;
                        }
                    }
                    // Dispatch happens after the switch and the input replay, so the processor
                    // sees pending input before the packet itself.
                    processor.dispatch(client, request, notification);
                }
                break;
            }
        }
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket request, DummyDAVMNotification notification) {
        switch (mode) {
            case 0: {
                // In mode 0 the dummy client and notification are dropped, and the packet goes
                // through handleMessage with null client and notification.
                handleMessage(null, request, null);
                break;
            }
            default: {
                int processorId = request.getHeader().getFixedHeader().getType();
                BaseProcessor processor = (BaseProcessor) ((HashMap) payload).get(processorId);
                if (processor == null) {
                    Log.d("V1DiagProcessor", "no processor found for " + processorId);
                    context.sendUnlockSelectedKey(65532);
                } else {
                    Log.d("V1DiagProcessor", "processor found for " + processorId);
                    BaseProcessor last = (BaseProcessor) currentProcessor;
                    if (processor != last) {
                        int lastPid;
                        if (last != null) {
                            lastPid = last.id;
                            last.stop(processorId);
                            Log.d("V1DiagProcessor",
                                    "current\uff1a " + processor.getClass().getSimpleName() + ",last:"
                                    + ((BaseProcessor) currentProcessor).getClass().getSimpleName());
                            currentProcessor = null;
                        } else {
                            Log.d("V1DiagProcessor", "first processor is " + processor.getClass().getSimpleName());
                            lastPid = -1;
                        }
                        currentProcessor = processor;
                        AtomicBoolean started = processor.started;
                        if (!started.get()) {
                            started.set(true);
                            processor.onStart(lastPid);
                        }
                    }
                    UserInput input = (UserInput) attachment;
                    if (input != null) {
                        int index = input.index;
                        if ((index <= -1 || index == processorId) && processor.handleInput(input)) {
                            attachment = null;
                        }
                    }
                    processor.dispatchDummy(client, request, notification);
                }
                break;
            }
        }
    }

    private final void handleStop(int nextPid) {
    }

    private final void handleStart(int lastPid) {
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        boolean result = false;

        switch (this.mode) {
            case 0: {
                // Key 1120 replies with an empty body and status 65532.
                if (input.key == 1120) {
                    ((FilePacket) currentProcessor).setBody(null);
                    DiagnosisUtils.setStatus(((FilePacket) currentProcessor), 65532);
                    sendMessage(((FilePacket) currentProcessor));
                    return true;
                } else if (input.key == 1121) {
                    // Key 1121 replies with status 65530 and a body made of two zero bytes, then
                    // the first path's UTF-8 bytes and a zero, then the second path's bytes and a
                    // zero. An empty path adds only its zero.
                    String errorPath = "";
                    String filePath = "";
                    byte[] buffer1 = null;
                    byte[] buffer2 = null;
                    try {
                        if (!TextUtils.isEmpty(errorPath)) {
                            buffer1 = errorPath.getBytes("UTF-8");
                        }
                        if (!TextUtils.isEmpty(filePath)) {
                            buffer2 = filePath.getBytes("UTF-8");
                        }
                    } catch (UnsupportedEncodingException ex) {
                        buffer1 = null;
                        buffer2 = null;
                    }
                    // Size is 2 header bytes plus each path's length plus one terminator each. For
                    // example, paths of 3 and 5 bytes give 2+3+1+5+1 = 12 bytes.
                    byte[] buffer = new byte[2 + (buffer1 == null ? 0 : buffer1.length) + 1 + (buffer2 == null ? 0 : buffer2.length) + 1];
                    buffer[0] = 0x00;
                    buffer[1] = 0x00;
                    byte[] data = buffer1;
                    int index = 2;
                    if (data == null) {
                        buffer[index] = 0x00;
                    } else {
                        System.arraycopy(buffer1, 0, buffer, index, buffer1.length);
                        buffer[index + buffer1.length] = 0x00;
                    }
                    // Moves past the first path and its terminator, so the second path starts
                    // right after it. With a 3-byte first path, index goes from 2 to 6.
                    index += (buffer1 == null ? 0 : buffer1.length) + 1;
                    if (buffer2 == null) {
                        buffer[index] = 0x00;
                    } else {
                        System.arraycopy(buffer2, 0, buffer, index, buffer2.length);
                        buffer[index + buffer2.length] = 0x00;
                    }
                    ((FilePacket) currentProcessor).setBody(buffer);
                    DiagnosisUtils.setStatus(((FilePacket) currentProcessor), 65530);
                    sendMessage(((FilePacket) currentProcessor));
                    return true;
                }
                break;
            }
            default: {
                BaseProcessor processor = (BaseProcessor) currentProcessor;
                if (processor != null) {
                    // An input with index -1 or less is always accepted. A non-negative index is
                    // accepted when it names this processor's id, when the processor is a read
                    // processor, or when it is 101 for a DiagnosisResponseHandler.
                    if (input.index > -1) {
                        // Index 102 aimed at a CdsProcessor2 is accepted only when that processor
                        // is not a read processor. Otherwise the input is parked.
                        if (input.index == 102 && processor instanceof CdsProcessor2) {
                            result = !(processor.isReadProcessor());
                        } else if ((input.index == 101 && processor instanceof DiagnosisResponseHandler) || input.index == processor.id || processor.isReadProcessor()) {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                    if (result) {
                        // Accepted input that the processor does not consume is parked as well, so
                        // handleMessage can offer it again on the next packet.
                        if (!(((BaseProcessor) currentProcessor).handleInput(input))) {
                            attachment = input;
                        }
                    } else {
                        attachment = input;
                    }
                    // Once a sub-processor exists, the input counts as handled even if it was only
                    // parked.
                    result = true;
                } else {
                    Log.d("V1DiagProcessor", "current processor is null.");
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Each request gets a fresh reader that starts at the body index. The first two bytes choose a
     * command group and an id within it. Unless a group returns early, the reader is dropped and
     * the request, possibly with a new body or selected index, is sent back as the reply.
     */
    private final void processControl(DAVMServiceClient client, FilePacket request, DAVMNotification notification) {
        attachment = new ByteReader();
        ((ByteReader) attachment).data = request.getBody();
        ((ByteReader) attachment).position = request.getBodyIndex();
        // Any parse or command exception is printed and then ignored, so the reply below is still
        // sent.
        try {
            byte group = ((ByteReader) attachment).readByte();
            byte id = ((ByteReader) attachment).readByte();
            switch (group) {
                case 0: {
                    // The id byte becomes the changeNetwork type. The same reader stays in
                    // attachment, so types 5 and 6 can read their fields from it.
                    changeNetwork(request, id);
                    break;
                }
                case 2:
                    if (id == 0x00) {
                        ((ByteReader) attachment).readBytes();
                        // Reads the vehicle system id and diagnosis path. The path is also kept in
                        // payload for the log that group 7 builds.
                        long vehSysId = ((ByteReader) attachment).readUInt32();
                        String diagPath = ((ByteReader) attachment).readString("UTF-8");
                        payload = diagPath;
                        ReportRecorder recorder = context.reportDao.infoSetter.recorder;
                        // Each recorder field is written while holding the recorder's monitor, so
                        // other threads that lock the recorder never see a half-updated value.
                        synchronized (recorder) {
                            recorder.vehSysId = vehSysId;
                        }
                        recorder = context.reportDao.infoSetter.recorder;
                        synchronized (recorder) {
                            recorder.diagPath = diagPath;
                        }
                    }
                    break;
                case 3: {
                    if (id == 0x00) {
                        ((ByteReader) attachment).readBytes();
                        String srcDir = ((ByteReader) attachment).readString("utf-8");
                        // The reply path is the copy inside the app's files directory when the
                        // source exists, or the original path when it does not. Success is
                        // reported only if the copied file can be found afterwards.
                        File srcFile = new File(srcDir);
                        String targetPath = "";
                        boolean success = false;
                        if (srcFile.exists()) {
                            targetPath = AppContextProvider.getContext().getFilesDir() + File.separator + srcFile.getName();
                            try {
                                Log.d("PtCtrlProcessor", "copy file: " + srcDir);
                                Log.d("PtCtrlProcessor", "copy file finish: " + targetPath + ", result: "
                                        + com.draronex.diagnostic.framework.FileUtils.fixProFile(srcDir, targetPath));
                            } catch (Exception ex) {
                                Log.e("PtCtrlProcessor", "copy file error: " + ex.getMessage());
                            }
                            if (!TextUtils.isEmpty(targetPath) && new File(targetPath).exists()) {
                                success = true;
                            }
                        }
                        byte[] buffer = (!TextUtils.isEmpty(targetPath) ? targetPath : srcDir).getBytes("UTF-8");
                        // The chosen path is written twice, each copy ending in a zero byte. For a
                        // 10-byte path the body is 22 bytes, with the copies at 0 and 11 and zeros
                        // at 10 and 21.
                        byte[] pathByte = new byte[((buffer == null ? 0 : buffer.length) + 1) * 2];
                        System.arraycopy(buffer, 0, pathByte, 0, buffer.length);
                        pathByte[buffer.length + 1] = 0x00;
                        System.arraycopy(buffer, 0, pathByte, buffer.length + 1, buffer.length);
                        pathByte[buffer.length * 2 + 1] = 0x00;
                        request.setBody(pathByte);
                        // Selected index 1 reports that the copy exists and 0 reports failure.
                        request.getHeader().getFixedHeader().setSelectedIndex(success ? 1 : 0);
                    }
                    break;
                }
                case 1:
                    if (id == 0x00) {//停止
                        Log.e("PtCtrlProcessor", "---------->stopLog");
                        // Id 0 asks the controller to stop the low-link data log for the
                        // recorder's current trace file. Any other id prepares a new trace file.
                        context.sendControl("STOP_LOW_LINK_DATA_LOG", context.reportDao.infoSetter.recorder.traceFile);
                    } else {//启动
                        Log.e("PtCtrlProcessor", "---------->startLogTraceIfNecessary");
                        context.prepareTraceFile();
                    }
                    break;
                case 4: {
                    // Ids 0 and 1 select and connect a channel, with false or true passed to
                    // selectAndConnectChannel. Id 2 builds the VCI when needed and succeeds only
                    // if a current device results. Any other id reports failure.
                    boolean isAuto = false;
                    if (id == 0x00) {
                        Log.d("PtCtrlProcessor", "change channel to bluetooth....");
                        isAuto = context.runner.selectAndConnectChannel(false);
                    } else if (id == 0x01) {
                        Log.d("PtCtrlProcessor", "change channel to tty....");
                        isAuto = context.runner.selectAndConnectChannel(true);
                    } else if (id == 0x02) {
                        DiagnosticRunner runner = context.runner;
                        runner.buildVciIfNecessary(runner.diagnosisState.packageInfo);
                        isAuto = runner.vciManager.currentDevice != null;
                    }
                    // Returns after the unlock without sending the request back and without
                    // clearing attachment, because the unlock is this group's answer.
                    context.sendUnlockSelectedKey(isAuto ? 1 : 0);
                    Log.d("PtCtrlProcessor", "PT_CTRL unlock on thread:" + Thread.currentThread().getId());
                }

                return;
                case 5: {
                    CtrlMessage<CtrlPinMessage> ctrlMessage = new CtrlMessage<>();
                    CtrlPinMessage pinMessage = new CtrlPinMessage();
                    // The flag is false only for id 0 and true for any other id. The JSON goes out
                    // with code 25, and the key is unlocked with 65529 instead of replying to the
                    // request.
                    pinMessage.showBtn = id == 0x00 ? false : true;
                    ctrlMessage.msgType = group;
                    ctrlMessage.data = pinMessage;
                    context.message.setBody(JSON.toJSONString(ctrlMessage));
                    context.message.setCode(25);
                    context.flushMessage();
                    context.sendUnlockSelectedKey(65529);
                    return;
                }
                case 6: {
                    ((ByteReader) attachment).readBytes();
                    CtrlIDMMessage idmMessage = new CtrlIDMMessage();
                    // Reads a UTF-8 name and then an unsigned 32-bit value. Both are wrapped with
                    // the group number as msgType and sent as JSON with code 40.
                    idmMessage.packName = ((ByteReader) attachment).readString("utf-8");
                    idmMessage.idm = ((ByteReader) attachment).readUInt32();
                    CtrlMessage<CtrlIDMMessage> ctrlMessage = new CtrlMessage<>();
                    ctrlMessage.msgType = group;
                    ctrlMessage.data = idmMessage;
                    context.message.setBody(JSON.toJSONString(ctrlMessage));
                    context.message.setCode(40);
                    context.flushMessage();
                    break;
                }
                case 7: {
                    ((ByteReader) attachment).readBytes();
                    String model = DeviceCompat.getModel(AppContextProvider.getContext());
                    // On the two named models the VIN is sent as plain text with code 109. On any
                    // other model it is wrapped in a DiagnosisLog sent as JSON with code 41.
                    if (!TextUtils.isEmpty(model) && (model.equalsIgnoreCase("TDS900 PRO")
                            || model.equalsIgnoreCase("TDS900"))) {
                        String vin = ((ByteReader) attachment).readString("utf-8");
                        context.message.setBody(vin);
                        context.message.setCode(109);
                        context.flushMessage();
                        break;
                    }
                    String vin = ((ByteReader) attachment).readString("utf-8");
                    DiagnosisLog log = new DiagnosisLog();
                    // The diagnosis path comes from the last group 2 command. If none has run yet
                    // it is null.
                    log.diag_path = (String) payload;
                    log.time = DateFormatter.createFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    log.vin = vin;
                    // A random UUID gives each log a fresh report id. The time is the current
                    // local time in yyyy-MM-dd HH:mm:ss form.
                    log.rep_guid = UUID.randomUUID().toString();
                    log.model = DeviceCompat.getModel(AppContextProvider.getContext());
                    log.state = "NORMAL";
                    log.category = "ImmoKey";
                    log.remarks = "反犯罪操作记录说明";
                    log.app_ver = context.core.settings.state.appVersion;
                    log.ui_ver = context.core.settings.state.getUiVersion();
                    log.sno = DeviceCompat.getSerialNo(AppContextProvider.getContext());
                    log.pack_id = context.packageInfo.getApplicationId();
                    context.message.setBody(JSON.toJSONString(log));
                    context.message.setCode(41);
                    context.flushMessage();
                    break;
                }
                case 11: {
                    String userName = SharedPrefsCache.getInstance("AutoAuth").prefs.getString("Username", "");
                    String rememberMe = SharedPrefsCache.getInstance("AutoAuth").prefs.getString("RememberMe", "0");
                    String password = "";
                    // The stored password is included only when RememberMe is exactly "1".
                    // Otherwise an empty password is sent, next to the stored username and flag.
                    if (!TextUtils.isEmpty(rememberMe) && TextUtils.equals("1", rememberMe)) {
                        password = SharedPrefsCache.getInstance("AutoAuth").prefs.getString("Password", "");
                    }
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("Username", userName);
                    map.put("Password", password);
                    map.put("RememberMe", rememberMe);
                    context.message.setBody(JSON.toJSONString(map));
                    context.message.setCode(112);
                    context.flushMessage();
                    // The request is kept, and the method returns without replying. onUserInput
                    // sends the reply later, when key 1120 or 1121 arrives.
                    currentProcessor = request;
                }
                return;
                case 14:
                    // CallAppServiceBiz reads its own arguments from the reader. A non-null result
                    // becomes a null-terminated body with selected index 65530, and a null result
                    // gives selected index 0.
                    String data = CallAppServiceBiz.onProcess(context, (ByteReader) attachment, request);
                    if (data != null) {
                        request.setBody(ByteUtils.toNullTerminatedBytes(data));
                        request.getHeader().getFixedHeader().setSelectedIndex(65530);
                    } else {
                        request.getHeader().getFixedHeader().setSelectedIndex(0);
                    }
                    break;
                case 13: {
                    if (id == 0x00) {//复制文件
                        ((ByteReader) attachment).readBytes();
                        String currentPath = ((ByteReader) attachment).readString("UTF-8");
                        String targetPath = ((ByteReader) attachment).readString("UTF-8");
                        boolean successed = false;
                        if (!TextUtils.isEmpty(currentPath) && !TextUtils.isEmpty(targetPath)) {
                            // Any existing file at the target is deleted first, and success
                            // depends only on the copy helper returning a non-empty path.
                            FileUtils.deleteFile(targetPath);
                            String copyedPath = null;
                            // A source beginning with "assets/" is read from the APK assets, and
                            // the target is split at its last separator. For example,
                            // "/data/x/a.bin" gives directory "/data/x" and name "a.bin".
                            if (currentPath.startsWith("assets/")) {
                                String splitStr = File.separator;
                                String filePath = targetPath.substring(0, targetPath.lastIndexOf(splitStr));
                                String fileName = targetPath.substring(targetPath.lastIndexOf(splitStr) + 1);
                                copyedPath = FileUtils.copyAssetToFile(context.context.getAssets(), currentPath.replace("assets/", ""),
                                        filePath, fileName);
                            } else {
                                copyedPath = FileUtils.copyFileCreatingParent(currentPath, targetPath);
                            }
                            if (!TextUtils.isEmpty(copyedPath)) {
                                successed = true;
                                Log.i("PtCtrlProcessor", "-----Copy assets file completed, path: " + copyedPath);
                            }
                        }
                        request.setBody(null);
                        // The reply body is cleared, and the outcome travels only in the selected
                        // index: 65530 for success, 0 for failure.
                        request.getHeader().getFixedHeader().setSelectedIndex(successed ? 65530 : 0);
                    }
                    break;
                }
                case 8:
                    ((ByteReader) attachment).readBytes();
                    // The length byte is masked to an unsigned value of 0 to 255, so 0x90 means
                    // 144 bytes, not -112. That many single bytes follow.
                    int len1 = ((ByteReader) attachment).readByte() & 0xFF;
                    Log.d("PtCtrlProcessor", "ptctrl:len=" + len1);
                    byte[] dyb = new byte[len1];
                    for (int i = 0; i < len1; i++) {
                        dyb[i] = ((ByteReader) attachment).readByte();
                        Log.d("PtCtrlProcessor", "ptctrl:" + String.format(Locale.ENGLISH, "%02X ", dyb[i] & 0xFF));
                    }
                    MyExport.SaveDynamicCallHandle(dyb);//保存句柄数据
                    break;
                case 9:
                    ((ByteReader) attachment).readBytes();
                    // Same layout as group 8, an unsigned length byte and then that many bytes,
                    // but the bytes are passed to the delete call.
                    int len = ((ByteReader) attachment).readByte() & 0xFF;
                    Log.d("PtCtrlProcessor", "delete,ptctrl:len=" + len);
                    byte[] dybuffer = new byte[len];
                    for (int i = 0; i < len; i++) {
                        dybuffer[i] = ((ByteReader) attachment).readByte();
                        Log.d("PtCtrlProcessor", "delete,ptctrl:" + String.format(Locale.ENGLISH, "%02X ", dybuffer[i] & 0xFF));
                    }
                    MyExport.DeleteDynamicCallHandle(dybuffer);   //删除句柄数据
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The reader is dropped before replying, so a later onUserInput or dispatch never sees a
        // stale control reader.
        attachment = null;
        sendMessage(request);
    }

}
