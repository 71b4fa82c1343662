/*
 * Connects a native diagnostic runtime, reached through the static MyExport calls, to the host.
 * Native callbacks, such as a prepared frame, firmware progress or the library closing, become
 * either notifications passed to the DavmListener held in sender.payload or NativeMessage objects
 * queued on the BaseDevice transport. Because useHandler is set true in the constructor, log
 * commands and incoming native messages are posted as codes 0 to 3 to a MessageHandler on a
 * HandlerThread created by each onStart, so onStart must run before any of them can be posted.
 * lastData, lastKey, failed, closed and forceStopRequested are shared between the native
 * callbacks, handleCommand and the stop path.
 */
package dummy.vmv1;

import app.comm.PackageLoader;
import app.comm.channel.CommandHeader;
import app.comm.channel.FileHeader;
import app.comm.channel.FilePacket;
import app.pelnezo.DavmListener;
import app.handler.MessageHandler;

import command.CommandListener;

import config.ConfigHolder;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.BaseDevice;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;

import diagnostic.service.Recyclable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native callback and diagnostic package in one object; it registers itself with the PackageLoader
 * in initEnvironment and removes itself again on close or on a non-forced stop.
 */
public final class DummyVmV1Callback extends DummyPackage implements DiagnosisNativeCallback {

    /**
     * Queue for NativeMessage objects; it takes the frames and messages that are not sent as
     * listener notifications.
     */
    public final BaseDevice transport;
    /**
     * Set by notifyNativeFailure and cleared by onStart; while it is set, requestStop does
     * nothing.
     */
    public final AtomicBoolean failed;
    /**
     * Cleared by stopPackage before it posts code 3; a non-forced stop busy-waits until this
     * becomes true.
     */
    public final AtomicBoolean ackReceived;
    /**
     * Lets a forced stop call CloseDynamicLibrary at most once between two onStart calls.
     */
    public final AtomicBoolean forceStopRequested;
    /**
     * Assigned only in the constructor, so every branch that tests !useHandler is taken only if
     * that assignment changes.
     */
    public final boolean useHandler;

    public PackageLoader loader;
    public HandlerThread responderThread;
    public MessageHandler responseHandler;

    /**
     * First 16 bytes of the latest native frame; the array is allocated once and overwritten by
     * each frame, and the unlock commands act only once it exists.
     */
    public byte[] lastData;
    /**
     * Big-endian key of the last repeated-key frame, or -1 after any other frame; keys range from
     * 0 to 65535, so -1 never matches one.
     */
    public int lastKey = -1;
    public boolean closed;

    /**
     * initEnvironment has to run before the ConfigHolder is built, because it is what assigns the
     * loader field that the holder copies.
     */
    public DummyVmV1Callback(Context context, long startedAt, DiagnosticPackageInfo info,
                             EventExecutorGroup scheduler) {
        super(context, info, scheduler);
        this.startedAt = startedAt;
        transport = new BaseDevice();
        initTask(transport.getSettings());
        initEnvironment();
        PackageLoader loader = this.loader;
        ConfigHolder holder = new ConfigHolder(4);
        holder.owner = this;
        holder.loader = loader;
        holder.callback = this;
        schemaTask = holder;
        failed = new AtomicBoolean(false);
        useHandler = true;
        ackReceived = new AtomicBoolean(false);
        forceStopRequested = new AtomicBoolean(false);
    }

    /**
     * Acts only on MESSAGE_TYPE_LEGACY_BASE messages. It restores native state from a non-empty
     * body, then calls shareUnlock even when the body is null or empty. Exceptions are logged and
     * swallowed.
     */
    public static void handleLegacyMessage(NativeMessage message) {
        if (message.getType() != NativeMessage.MESSAGE_TYPE_LEGACY_BASE) {
            return;
        }

        try {
            if (message.getType() == NativeMessage.MESSAGE_TYPE_LEGACY_BASE) {
                byte[] body = message.getBody();
                if (body != null && body.length > 0) {
                    MyExport.restoreFromData(body);
                }
                MyExport.shareUnlock();
            }
        } catch (Exception ex) {
            Log.d("DummyVMv1", "handleLegacyMessage failed:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public final void onStart() {
        // Flags are reset before super.onStart so that a restarted session does not carry failure,
        // close or force-stop state, or the last frame key, from the previous run.
        failed.set(false);
        transport.clear();
        closed = false;
        forceStopRequested.set(false);
        lastKey = -1;
        super.onStart();
        // Each start gets a fresh responder thread; one left running by a forced stop is quit
        // first.
        if (responderThread != null) {
            responderThread.quit();
        }
        responderThread = new HandlerThread("vmv1autoresp");
        responderThread.start();
        // The handler is bound to the new thread's looper, so all posted codes are handled there
        // in posting order, except the code 3 that stopPackage dispatches directly.
        responseHandler = new MessageHandler(this, responderThread.getLooper(), 8);
    }

    @Override
    public final void fillState(SessionState state) {
        // contains relies on CommandListener equality, so whether a repeated fill adds a second
        // listener depends on that class's equals.
        CommandListener listener = new CommandListener();
        if (!state.items.contains(listener)) {
            state.items.add(listener);
        }
    }

    /**
     * Returns true even when responseHandler is still null before onStart, and in that case no
     * command is posted.
     */
    @Override
    public final boolean handleLog(String action, String data) {
        if (!useHandler) {
            return handleCommand(action, data);
        }
        // The responder reads the action and its argument back under the keys "name" and
        // "parameter".
        Bundle bundle = new Bundle();
        bundle.putString("name", action);
        bundle.putString("parameter", data);
        if (responseHandler != null) {
            Message command = responseHandler.obtainMessage(2);
            command.setData(bundle);
            responseHandler.sendMessage(command);
        }
        return true;
    }

    @Override
    public final void onEvent(Recyclable event) {
        // The cast throws ClassCastException for any event that is not a NativeMessage.
        NativeMessage nativeMessage = (NativeMessage) event;
        if (!useHandler) {
            handleLegacyMessage(nativeMessage);
            return;
        }
        if (responseHandler == null) {
            return;
        }
        // Hand a copy to the responder thread
        NativeMessage copy = NativeMessage.newInstance();
        copy.setBody(nativeMessage.getBody());
        copy.setCode(nativeMessage.getCode());
        copy.setSize(nativeMessage.getSize());
        copy.setType(nativeMessage.getType());
        copy.setVersion(nativeMessage.getVersion());
        Message message = responseHandler.obtainMessage(1);
        message.obj = copy;
        responseHandler.sendMessage(message);
    }

    @Override
    public final void onCloseDynamicLibraryCompleted() {
        Log.d("DummyVMv1", "onCloseDynamicLibraryCompleted.");
        // Setting closed makes a later non-forced requestStop skip shareUnlock, since the library
        // has already been closed.
        closed = true;
        loader.removeCallback(this);

        FilePacket filePacket = new FilePacket();
        CommandHeader commandHeader = new CommandHeader();
        commandHeader.setType(14);
        FileHeader fileHeader = new FileHeader();
        fileHeader.setFixedHeader(commandHeader);
        fileHeader.setTitle("force stop");
        fileHeader.clearInfo();
        fileHeader.resetSize();
        filePacket.setHeader(fileHeader);
        filePacket.setBody(new byte[0]);

        // The packet is serialized into a pooled buffer and its bytes are copied out with
        // getBytes. release(refCnt) then frees the buffer in full before the notification leaves.
        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        filePacket.writeTo(buffer);

        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(packageInfo.getApplicationId());
        notification.setMessageCode(0);
        notification.setMessageContent(ByteBufUtil.getBytes(buffer));
        notification.setMessageTime(new Date());
        // Sent as type 120, code 0 and stamped with the current time. A missing or
        // non-DavmListener payload ends in the catch below.
        notification.setMessageType(120);
        buffer.release(buffer.refCnt());
        try {
            DavmListener listener = (DavmListener) sender.payload;
            listener.onNotification(notification, "DummyDAVMNotification");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onNativeMessagePrepared() {
        // The frame must hold at least 16 bytes, because arraycopy reads 16 and throws on a
        // shorter array.
        byte[] data = MyExport.saveToData();
        running.get();
        if (data != null) {
            if (lastData == null) {
                lastData = new byte[16];
            }
            System.arraycopy(data, 0, lastData, 0, 16);
            byte type = data[0];
            // Frames with byte 0 equal to 4 and byte 10 equal to 14 carry a key in bytes 3 and 4.
            // For example, 0x01 and 0x2C give 0x012C, which is 300. Any other frame resets
            // lastKey, so the next keyed frame is always forwarded.
            if (type == 4 && data[10] == 14) {
                int key = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
                // Same frame key as the previous one: let the responder thread handle it
                if (lastKey == key) {
                    final MessageHandler h = responseHandler;
                    if (h != null) {
                        // A repeated frame is not forwarded; instead, code 0 is posted with a 1 ms
                        // delay.
                        Message message = h.obtainMessage(0);
                        h.sendMessageDelayed(message, 1L);
                    }
                    return;
                }
                lastKey = key;
            } else {
                lastKey = -1;
            }

            // With the handler in use, a frame whose first byte is 14 is queued on the transport,
            // and every other frame goes out as a type 120, code 0 notification.
            if (useHandler && type != 14) {
                sendNotification(data, 120, 0);
            } else {
                NativeMessage message = NativeMessage.newInstance();
                message.setType((byte) 120);
                message.setCode((byte) 0);
                message.setBody(data);
                message.setSize((short) data.length);
                transport.enqueue(message);
            }
        }
    }

    /**
     * The progress goes out as decimal text in the default charset, so 45 becomes the two bytes of
     * "45". It is sent as type 120, code 1.
     */
    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress) {
        byte[] data = String.valueOf(progress).getBytes();
        if (!useHandler) {
            NativeMessage message = NativeMessage.newInstance();
            message.setType((byte) 120);
            message.setCode((byte) 1);
            message.setBody(data);
            message.setSize((short) data.length);
            transport.enqueue(message);
        } else {
            sendNotification(data, 120, 1);
        }
    }

    /**
     * Same encoding as the VCI progress, but sent with code 2.
     */
    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress) {
        byte[] data = String.valueOf(progress).getBytes();
        if (!useHandler) {
            NativeMessage message = NativeMessage.newInstance();
            message.setType((byte) 120);
            message.setCode((byte) 2);
            message.setBody(data);
            message.setSize((short) data.length);
            transport.enqueue(message);
        } else {
            sendNotification(data, 120, 2);
        }
    }

    @Override
    public final void stopPackage(boolean forced) {
        // Without the handler, the stop runs on the calling thread, and only a non-forced stop
        // tears down the responder and detaches from the loader.
        if (!useHandler) {
            requestStop(forced);
            if (!forced) {
                if (responderThread != null) {
                    responderThread.quit();
                    responderThread = null;
                }
                responseHandler = null;
                loader.removeCallback(this);
            }
        } else {
            // The flag is cleared before code 3 is posted, so the wait below cannot end on an
            // acknowledgment left from an earlier stop.
            AtomicBoolean current = ackReceived;
            current.set(false);
            // Needs a live responseHandler: a stop before onStart, or after a non-forced stop has
            // nulled it, throws NullPointerException here.
            Message message = responseHandler.obtainMessage(3);
            // forced is boxed into obj so the responder can tell the two kinds of stop apart.
            message.obj = forced;
            if (Thread.currentThread() == responderThread) {
                // called on the responder thread itself (a close answered there): it cannot wait
                // for itself, so the stop is handled at once
                responseHandler.dispatchMessage(message);
            } else {
                responseHandler.sendMessage(message);
            }
            // A forced stop returns at once and leaves the thread running; the next onStart quits
            // it.
            if (!forced) {
                // Spin until the stop has been acknowledged by another thread
                while (!current.get()) {
                }
                if (responderThread != null) {
                    responderThread.quit();
                    responderThread = null;
                }
                responseHandler = null;
                loader.removeCallback(this);
            }
        }
    }

    /**
     * Returns true for each recognised action, false for an unknown one, and false for
     * GET_DIAGNOSTIC_PATH if it fails. A null action throws NullPointerException in the switch.
     */
    public final boolean handleCommand(String action, String data) {
        switch (action) {
            case "STOP_LOW_LINK_DATA_LOG":
                MyExport.endLog();
                return true;
            // The path is looked up with the country code of the selected culture. A null or empty
            // path yields an empty body; otherwise the path is sent as UTF-8 with type 121, code
            // 1.
            case "GET_DIAGNOSTIC_PATH":
                try {
                    String path = MyExport.getDiagPath(
                            DataUtils.getCountryCode(packageInfo.getSelectedCulture()));
                    byte[] body = new byte[0];
                    if (!TextUtils.isEmpty(path)) {
                        try {
                            body = path.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (!useHandler) {
                        NativeMessage message = NativeMessage.newInstance();
                        message.setType((byte) 121);
                        message.setCode((byte) 1);
                        message.setBody(body);
                        message.setSize((short) body.length);
                        transport.enqueue(message);
                    } else {
                        sendNotification(body, 121, 1);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
                return true;
            case "INIT_NATIVE_ENV":
                initEnvironment();
                return true;
            case "STOP_VDI_SPEED":
                Log.d("DMV", ">>>>>>>>>>>>>>>>>>.shareSwtichCommSpeed CLOSE");
                MyExport.shareSwtichCommSpeed(0);
                return true;
            // Runs only after at least one frame has filled lastData. If that frame began with 25,
            // the environment is set up again before the selection is applied. Non-numeric data is
            // logged, nothing is applied, and true is still returned.
            case "UNLOCK_WITH_SELECTED_KEY":
                if (lastData != null && lastData.length > 0) {
                    try {
                        int selected = Integer.parseInt(data);
                        if (lastData[0] == 25) {
                            initEnvironment();
                        }
                        MyExport.shareSetSel(selected);
                        MyExport.shareResetPtr();
                        MyExport.shareUnlock();
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
                return true;
            // Expects data in the form "sel|index|focus", so "2|0|5" sets sel to 2, index to 0 and
            // focus to 5. Values are applied one at a time, so a bad later field leaves the
            // earlier ones set. Fewer than three fields throws ArrayIndexOutOfBoundsException,
            // which this catch does not handle.
            case "UNLOCK_USED_BY_CDS_ACT":
                if (lastData != null && lastData.length > 0) {
                    try {
                        String[] values = data.split("\\|");
                        MyExport.shareSetSel(Integer.parseInt(values[0]));
                        MyExport.shareSetIndex(Integer.parseInt(values[1]));
                        MyExport.shareSetFocus(Integer.parseInt(values[2]));
                        MyExport.shareUnlock();
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
                return true;
            case "START_LOW_LINK_DATA_LOG":
                MyExport.startLog(data);
                return true;
            default:
                return false;
        }
    }

    public final void requestStop(boolean forced) {
        // After a native failure, neither kind of stop does anything. A forced stop closes the
        // native library; closed is set later by onCloseDynamicLibraryCompleted.
        if (forced) {
            if (failed.get()) {
                return;
            }
            if (forceStopRequested.get()) {
                Log.i("DummyVMv1", "DummyVMv1 stopping forced has requested,ignored.");
                return;
            }
            forceStopRequested.set(true);
            Log.i("DummyVMv1", "DummyVMv1 stopping forced,waiting PT_END....");
            MyExport.CloseDynamicLibrary();
        } else {
            if (failed.get()) {
                return;
            }
            // An open library is unlocked before the normal stop is logged.
            if (!closed) {
                MyExport.shareUnlock();
            }
            Log.i("DummyVMv1", "DummyVMv1 stopped normal");
        }
    }

    /**
     * Reuses the loader that MyExport already holds, or creates and registers a new one. This runs
     * from the constructor, from INIT_NATIVE_ENV and from the unlock with a leading 25, and each
     * call also refreshes the loader's package info.
     */
    public final void initEnvironment() {
        loader = MyExport.getEnvironment();
        DiagnosticPackageInfo packageInfo = DummyVmV1Callback.this.packageInfo;
        if (loader == null) {
            loader = new PackageLoader(context);
            loader.addCallback(this);
            loader.setPackageInfo(packageInfo);
            MyExport.setEnvironment(loader);
        } else {
            loader.removeCallback(this);
            loader.addCallback(this);
            loader.setPackageInfo(packageInfo);
        }
    }

    public final void notifyNativeFailure() {
        // Set before the packet is queued, so any requestStop that follows does nothing until the
        // next onStart.
        failed.set(true);
        FilePacket filePacket = new FilePacket();
        CommandHeader commandHeader = new CommandHeader();
        commandHeader.setType(14);
        FileHeader fileHeader = new FileHeader();
        fileHeader.setFixedHeader(commandHeader);
        fileHeader.setTitle("native failed");
        fileHeader.clearInfo();
        fileHeader.resetSize();
        filePacket.setHeader(fileHeader);
        filePacket.setBody(new byte[0]);
        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        filePacket.writeTo(buffer);

        // This report always goes through the transport, as type 120, code 0, whatever useHandler
        // holds. The body is copied out before the buffer is released.
        NativeMessage message = NativeMessage.newInstance();
        message.setType((byte) 120);
        message.setCode((byte) 0);
        message.setBody(ByteBufUtil.getBytes(buffer));
        message.setSize((short) message.getBody().length);
        buffer.release(buffer.refCnt());
        transport.enqueue(message);
    }

    /**
     * Exceptions from the listener are printed and swallowed. The notification carries a null time
     * and is recycled once the listener returns or throws, so the listener must not keep it.
     */
    public final void sendNotification(byte[] data, int type, int code) {
        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(packageInfo.getApplicationId());
        notification.setMessageType(type);
        notification.setMessageCode(code);
        notification.setMessageContent(data);
        notification.setMessageTime(null);
        try {
            ((DavmListener) sender.payload).onNotification(notification, "DummyDAVMNotification");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        notification.recycle();
    }
}
