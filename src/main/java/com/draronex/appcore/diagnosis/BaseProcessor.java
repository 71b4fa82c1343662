/*
 * Abstract base for processors that turn diagnostic service packets and user input into output for
 * one DiagnosisController. The started flag gates work: dispatch, dispatchDummy and handleInput do
 * nothing while it is false, and stop clears it once before calling onStop. Message handling and
 * most user input run under the shared lock, so the two do not interleave on one processor.
 * sendResult and sendMessage write output through the controller's shared message, buffer and
 * parameter. The static helpers encode strings as zero-terminated bytes in the charset chosen for
 * a locale.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

// 系统功能的抽象处理器
public abstract class BaseProcessor {

    /**
     * Gates dispatch and handleInput; stop acts only on a true-to-false change of this flag.
     */
    public final AtomicBoolean started;
    public final DiagnosisController context;
    /**
     * Monitor shared by dispatch, dispatchDummy and handleInput, so a subclass's message handler
     * and input handler do not run at the same time.
     */
    public final Object lock;
    public final int id;

    public BaseProcessor(DiagnosisController context, int id) {
        this.started = new AtomicBoolean(false);
        this.context = context;
        this.lock = new Object();
        this.id = id;
    }

    /**
     * Returns null for a null or empty string or when encoding throws; otherwise the encoded bytes
     * plus one trailing zero, e.g. "AB" in a single-byte charset gives the three bytes 'A', 'B',
     * 0.
     */
    public static byte[] encodeString(String string, String culture) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        try {
            byte[] bytes = string.getBytes(DataUtils.getCharsetForLocale(culture));
            byte[] values = new byte[bytes.length + 1];
            values[values.length - 1] = '\0';
            System.arraycopy(bytes, 0, values, 0, bytes.length);
            return values;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 按区域字符集编码, 每个字符串以0结尾后依次拼接
    public static byte[] encodeStrings(String culture, String[] values) {
        // Null or empty arrays give null; otherwise the result is each string's bytes followed by
        // a zero, joined in order, e.g. {"1","22"} in an ASCII-compatible charset gives 1,0,2,2,0
        // (five bytes).
        if (values == null || values.length == 0) {
            return null;
        }
        try {
            ArrayList<byte[]> buffers = new ArrayList<>();
            int size = 0;
            for (int i = 0; i < values.length; i++) {
                byte[] bytes;
                // An empty culture falls back to the platform default charset through getBytes().
                if (TextUtils.isEmpty(culture)) {
                    // A null element throws here; the catch below then makes the whole call return
                    // null.
                    bytes = values[i].getBytes();
                } else {
                    bytes = values[i].getBytes(DataUtils.getCharsetForLocale(culture));
                }
                byte[] encodeValues = new byte[bytes.length + 1];
                encodeValues[encodeValues.length - 1] = '\0';
                System.arraycopy(bytes, 0, encodeValues, 0, bytes.length);
                buffers.add(encodeValues);
                size += encodeValues.length;
            }
            if (buffers.size() > 0) {
                byte[] values2 = new byte[size];
                int index = 0;
                for (int i = 0; i < buffers.size(); i++) {
                    System.arraycopy(buffers.get(i), 0, values2, index, buffers.get(i).length);
                    index += buffers.get(i).length;
                }
                return values2;
            }
            buffers.clear();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public final void stop(int status) {
        // compareAndSet makes concurrent or repeated stop calls run onStop at most once per
        // started period.
        if (!this.started.compareAndSet(true, false)) return;
        onStop(status);
    }

    public final DiagnosisController getContext() {
        return context;
    }

    public boolean isReadProcessor() {
        return this instanceof DiagnosisResponseHandler;
    }

    public void onPackageInfo(DiagnosticPackageInfo info) {
    }

    public void onPackageUpdate(DiagnosticPackageInfo info) {
    }

    public final void dispatch(DAVMServiceClient davmServiceClient, FilePacket received, DAVMNotification davmNotification) {
        synchronized (lock) {
            if (this.started.get())
                handleMessage(davmServiceClient, received, davmNotification);
        }
    }

    public final void dispatchDummy(DavmClient davmClient, FilePacket received, DummyDAVMNotification davmNotification) {
        synchronized (lock) {
            if (this.started.get())
                handleDummyMessage(davmClient, received, davmNotification);
        }
    }

    /**
     * The controller's single message object is reused, so each call overwrites its body and code
     * before flushing.
     */
    public final void sendResult(int function, String data) {
        context.message.setBody(data);
        context.message.setCode(function);
        context.flushMessage();
    }

    /**
     * Serializes the packet into the controller's shared buffer; sendContent then copies those
     * bytes into the parameter and has the controller send and reset.
     */
    public final void sendMessage(FilePacket request) {
        request.writeTo(context.buffer);
        DAVMParameter parameter = context.parameter;
        DiagnosisUtils.sendContent(context.buffer, parameter, context);
    }

    /**
     * Returns false without calling onUserInput while not started; otherwise returns whatever
     * onUserInput returns.
     */
    public final boolean handleInput(UserInput input) {
        if (!started.get()) {
            Log.d("Processor", "ignored user input:" + (input != null ? input.getKey() : null));
            return false;
        }
        if (input != null) {
            StringBuilder log = new StringBuilder("user input key:").append(input.getKey()).append(",value:");
            if (input.values != null && input.values.length > 0) {
                log.append(input.values[0]);
            } else {
                log.append("");
            }
            log.append(",").append(getClass().getSimpleName());
            Log.i("Processor", log.toString());
        }
        // index为14时不加锁处理
        if (input != null && input.index != 14) {
            synchronized (lock) {
                return onUserInput(input);
            }
        }
        // Null input and input with index 14 reach onUserInput without the lock, so they can run
        // while a message is being handled.
        return onUserInput(input);
    }

    public abstract void onStart(int value);

    public abstract void onStop(int value);

    /**
     * Called by dispatch, under the lock and only while started.
     */
    public abstract void handleMessage(DAVMServiceClient davmServiceClient, FilePacket received, DAVMNotification davmNotification);

    public abstract void handleDummyMessage(DavmClient davmClient, FilePacket received, DummyDAVMNotification davmNotification);

    public abstract boolean onUserInput(UserInput input);
}
