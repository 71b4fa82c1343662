/*
 * Hosts a native diagnostic library as a diagnostic service. The constructor wires a PackageLoader
 * into MyExport and installs VmLoadTask as the native loader, which calls reportNativeFailure if
 * loading fails. Native callbacks turn library output into type 120 NativeMessages on messenger,
 * and keep the first 16 bytes of the latest snapshot in savedState. The unlock commands in
 * shouldHandle then patch and restore that saved state. A repeated frame is passed to a handler
 * thread instead of being sent up. A forced exit closes the library, and
 * onCloseDynamicLibraryCompleted then reports "force stop" straight to the session.
 */
package app.vm;

import app.comm.channel.CommandHeader;
import app.comm.channel.FileHeader;
import app.comm.channel.FilePacket;
import app.comm.PackageLoader;
import config.ConfigHolder;
import app.handler.MessageHandler;

import diagnostic.service.BaseDiagnosticService;
import diagnostic.service.ListenerRegistry;
import diagnostic.service.Recyclable;

import listener.DefaultListener;

import patch.PatchManager;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.BaseDevice;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.SettingsStore;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VmV1Runner extends BaseDiagnosticService implements DiagnosisNativeCallback {

    /**
     * Built in the constructor and submitted to the executor on each onStart; it holds this runner
     * as both callback and owner.
     */
    public final ConfigHolder autoRespTask;
    /**
     * Queue for outgoing NativeMessages; coreService provides config and settings.
     */
    public final BaseDevice messenger;
    public final BaseDevice coreService;
    public MessageHandler handler;
    public HandlerThread workerThread;
    /**
     * Frame id of the last repeatable frame that was sent up; -1 means none, so the next such
     * frame always goes out.
     */
    public int lastFrameId;
    /**
     * Set once the native library reports that it has closed; after that, sendExit no longer calls
     * shareUnlock.
     */
    public boolean libraryClosed;
    /**
     * Set by reportNativeFailure; while set, sendExit does nothing.
     */
    public final AtomicBoolean failed;
    /**
     * Holds the first 16 bytes of the latest native snapshot; it stays null until the first
     * snapshot arrives.
     */
    public byte[] savedState;
    public final PackageLoader environment;

    public VmV1Runner(Context ctx, long time, DiagnosticPackageInfo info, EventExecutorGroup group) {
        super(ctx, info, group);
        startTime = time;
        coreService = new BaseDevice();
        messenger = new BaseDevice();
        initTask(messenger.getSettings());
        final PatchManager patchManager = coreService.getConfig();
        // responder is only filled in here if the base class left it null.
        if (responder == null) {
            responder = patchManager;
        }
        final SettingsStore settingsStore = coreService.getSettings();
        autoRespTask = new ConfigHolder(2);
        autoRespTask.callback = this;
        autoRespTask.settings = settingsStore;
        autoRespTask.owner = this;
        environment = new PackageLoader(context);
        environment.addCallback(this);
        environment.setPackageInfo(packageInfo);
        // The same PackageLoader goes to MyExport, to VmLoadTask and, through addCallback, back to
        // this runner, so native events arrive on the Diagnosis callbacks below.
        MyExport.setEnvironment(environment);
        VmLoadTask task = new VmLoadTask(this);
        task.environment = environment;
        task.owner2 = this;
        nativeTask = task;
        failed = new AtomicBoolean(false);
    }

    @Override
    public final void onStart() {
        failed.set(false);
        lastFrameId = -1;
        coreService.clear();
        messenger.clear();
        libraryClosed = false;
        super.onStart();
        // handler stays null until the last line of this method, so native callbacks that use it
        // must come after onStart.
        executor.submit(autoRespTask);
        workerThread = new HandlerThread("vmv1autoresp");
        workerThread.start();
        // The handler runs on its own looper thread, so delayed frame replies (message 1987) are
        // handled off the caller's thread.
        handler = new MessageHandler(this, workerThread.getLooper(), 6);
    }

    @Override
    public final boolean shouldHandle(String cmdCode, String data) {
        Log.d("VMv1", cmdCode + " " + data);
        switch (cmdCode) {
            // Sends the path as a type 121, code 1 message; an empty path gives a zero-length
            // body, and any failure returns false instead of true.
            case "GET_DIAGNOSTIC_PATH":
                try {
                    String dpath = MyExport.getDiagPath(DataUtils.getCountryCode(packageInfo.getSelectedCulture()));
                    final NativeMessage m = NativeMessage.newInstance();
                    m.setType((byte) 121);
                    m.setCode((byte) 1);
                    byte[] body = new byte[0];
                    if (!TextUtils.isEmpty(dpath)) {
                        try {
                            body = dpath.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    m.setBody(body);
                    m.setSize((short) body.length);
                    messenger.enqueue(m);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case "START_LOW_LINK_DATA_LOG":
                MyExport.startLog(data);
                Log.d("VMv1", "trace data path:" + MyExport.getLogPath());
                Log.d("VMv1", "diagnose path:" + MyExport.getDiagPath(DataUtils.getCountryCode(packageInfo.getSelectedCulture())));
                return true;
            case "STOP_LOW_LINK_DATA_LOG":
                MyExport.endLog();
                return true;
            // data must be "sel|index|focus", such as "2|5|1". Bad numbers are logged, but fewer
            // than three parts throws ArrayIndexOutOfBoundsException, which is not caught here.
            // The command counts as handled even without a saved state.
            case "UNLOCK_USED_BY_CDS_ACT":
                if (savedState != null && savedState.length > 0) {
                    try {
                        String[] parts = data.split("\\|");
                        MyExport.shareSetSel(Integer.parseInt(parts[0]));
                        MyExport.shareSetIndex(Integer.parseInt(parts[1]));
                        MyExport.shareSetFocus(Integer.parseInt(parts[2]));
                        MyExport.shareUnlock();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                return true;
            case "UNLOCK_WITH_SELECTED_KEY":
                if (savedState != null && savedState.length > 0) {
                    try {
                        int key = Integer.parseInt(data);
                        // the selected key goes big-endian into bytes 7 and 8 of the saved state
                        savedState[7] = (byte) ((key & '\uff00') >> 8);
                        savedState[8] = (byte) (key & 255);
                        MyExport.restoreFromData(savedState);
                        MyExport.shareUnlock();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                return true;
            default:
                return false;
        }
    }

    @Override
    public final void sendExit(boolean forced) {
        if (failed.get()) {
            return;
        }
        if (!forced) {
            if (!libraryClosed) {
                MyExport.shareUnlock();
            }
            if (workerThread != null) {
                workerThread.quit();
                try {
                    workerThread.join(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                workerThread = null;
            }
            handler = null;
            Log.i("VMv1", "VMv1 stopped " + (forced ? "forced" : "normal"));
        } else {
            Log.i("VMv1", "VMv1 stopping forced,waiting PT_END....");
            MyExport.CloseDynamicLibrary();
            environment.removeCallback(this);
        }
    }

    @Override
    public final void registerHandlers(ListenerRegistry listenerRegistry) {
        listenerRegistry.addListener(new DefaultListener());
    }

    @Override
    public final void onNativeMessagePrepared() {
        byte[] data = MyExport.saveToData();
        if (!running.get()) {
            Log.d("VMv1", "<----- messsage up after machine stopped.");
        }

        if (data != null) {
            if (savedState == null) {
                savedState = new byte[16];
            }

            System.arraycopy(data, 0, savedState, 0, 16);
            if (data[0] == 4 && data[10] == 14) {
                // The frame id is bytes 3 and 4 read big-endian, so bytes 0x01 and 0x02 give 258.
                int frameId = (data[3] & 255) << 8 | data[4] & 255;
                // the same frame again is answered through the handler instead of being sent up
                if (lastFrameId == frameId) {
                    final MessageHandler h = handler;
                    if (h != null) {
                        final Message message = h.obtainMessage(1987);
                        h.sendMessageDelayed(message, 1L);
                    }
                    return;
                }

                lastFrameId = frameId;
            } else {
                // Any other kind of snapshot clears the frame memory, so the next repeatable frame
                // is never treated as a repeat.
                lastFrameId = -1;
            }

            final NativeMessage m = NativeMessage.newInstance();
            m.setType((byte) 120);
            m.setCode((byte) 0);
            m.setBody(data);
            m.setSize((short) data.length);
            messenger.enqueue(m);
        }
    }

    @Override
    public final void onCloseDynamicLibraryCompleted() {
        libraryClosed = true;
        environment.removeCallback(this);
        FilePacket packet = new FilePacket();
        CommandHeader commandHeader = new CommandHeader();
        commandHeader.setType(14);
        FileHeader fileHeader = new FileHeader();
        fileHeader.setFixedHeader(commandHeader);
        fileHeader.setTitle("force stop");
        fileHeader.clearInfo();
        fileHeader.resetSize();
        packet.setHeader(fileHeader);
        packet.setBody(new byte[0]);
        ByteBuf buf = PooledByteBufAllocator.DEFAULT.buffer(1024);
        packet.writeTo(buf);
        NativeMessage message = NativeMessage.newInstance();
        message.setType((byte) 120);
        message.setCode((byte) 0);
        message.setBody(ByteBufUtil.getBytes(buf));
        message.setSize((short) message.getBody().length);
        buf.release(buf.refCnt());
        DAVMNotification notification = DAVMNotification.newInstance();
        notification.setAppId(packageInfo.getApplicationId());
        notification.setMessageCode(message.getCode());
        if (message.getSize() > 0) {
            byte[] body = message.getBody();
            notification.setMessageContent(DataUtils.bytesToHex(message.getBody().length, body));
        } else {
            notification.setMessageContent((String) null);
        }

        notification.setMessageTime(new Date());
        notification.setMessageType(message.getType());

        try {
            session.callback.serviceNotify(notification.toCustomizedString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        notification.recycle();
    }

    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress) {
        Log.d("VMv1", "Firmware Upgrade:" + progress);
        byte[] bytes = String.valueOf(progress).getBytes();
        final NativeMessage m = NativeMessage.newInstance();
        m.setType((byte) 120);
        m.setCode((byte) 1);
        m.setBody(bytes);
        m.setSize((short) bytes.length);
        messenger.enqueue(m);
    }

    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress) {
        Log.d("VMv1", "Zoo Firmware Upgrade:" + progress);
        byte[] bytes = String.valueOf(progress).getBytes();
        final NativeMessage m = NativeMessage.newInstance();
        m.setType((byte) 120);
        m.setCode((byte) 2);
        m.setBody(bytes);
        m.setSize((short) bytes.length);
        messenger.enqueue(m);
    }

    /**
     * Only messages of MESSAGE_TYPE_LEGACY_BASE are handled. A non-empty body is restored into the
     * native state before the unlock, and an empty body only unlocks. Errors are logged and not
     * rethrown.
     */
    public final void handleLegacyMessage(Recyclable recyclable) {
        NativeMessage m = (NativeMessage) recyclable;
        if (m.getType() == NativeMessage.MESSAGE_TYPE_LEGACY_BASE) {
            try {
                if (m.getType() == NativeMessage.MESSAGE_TYPE_LEGACY_BASE) {
                    byte[] data = m.getBody();
                    if (data != null && data.length > 0) {
                        MyExport.restoreFromData(data);
                    }

                    MyExport.shareUnlock();
                }
            } catch (Exception e) {
                Log.d("VMv1", "handleLegacyMessage failed:" + e.getMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * Called by VmLoadTask when the native load fails. failed is set first so that a later
     * sendExit does nothing. The "native failed" packet has the same layout as "force stop", but
     * it is queued on messenger instead of being sent to the session directly.
     */
    public final void reportNativeFailure() {
        failed.set(true);
        FilePacket packet = new FilePacket();
        CommandHeader commandHeader = new CommandHeader();
        commandHeader.setType(14);
        FileHeader fileHeader = new FileHeader();
        fileHeader.setFixedHeader(commandHeader);
        fileHeader.setTitle("native failed");
        fileHeader.clearInfo();
        fileHeader.resetSize();
        packet.setHeader(fileHeader);
        packet.setBody(new byte[0]);
        ByteBuf buf = PooledByteBufAllocator.DEFAULT.buffer(1024);
        packet.writeTo(buf);
        NativeMessage message = NativeMessage.newInstance();
        message.setType((byte) 120);
        message.setCode((byte) 0);
        message.setBody(ByteBufUtil.getBytes(buf));
        message.setSize((short) message.getBody().length);
        buf.release(buf.refCnt());
        messenger.enqueue(message);
    }
}
