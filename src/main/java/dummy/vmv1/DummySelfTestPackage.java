/*
 * Runs a self test as a diagnostic package and relays its results. onStart resets the stop flag
 * and the device queue, then starts the SelfTester with the package keywords parsed as integers.
 * The tester calls back onSelfTestResult, which either queues native messages of type 121 on the
 * device or, once the inherited running flag is off, sends a single notification to the sender's
 * DavmListener. stopPackage stops the tester unless the stopped flag is already set.
 */
package dummy.vmv1;

import android.content.Context;
import android.util.Log;

import app.pelnezo.DavmListener;

import com.peldatix.selftest.SelfTestListener;
import com.peldatix.selftest.SelfTester;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.BaseDevice;
import com.draronex.diagnostic.framework.MessageQueue;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import diagnostic.service.Recyclable;

import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DummySelfTestPackage extends DummyPackage implements SelfTestListener {

    public SelfTester selfTester;
    public BaseDevice device;
    public AtomicBoolean stopped;

    public DummySelfTestPackage(Context context, DiagnosticPackageInfo packageInfo, EventExecutorGroup executor) {
        super(context, packageInfo, executor);
    }

    // In this case, it doesn't do anything.
    @Override
    public final void onEvent(Recyclable m) {
    }

    @Override
    public final void onStart() {
        this.stopped.set(false);
        this.device.clear();
        super.onStart();

        // start selfTest
        int[] bytes = new int[this.packageInfo.getKeywords().length];

        for(int i = 0; i < this.packageInfo.getKeywords().length; ++i) {
            bytes[i] = Integer.valueOf(this.packageInfo.getKeywords()[i]);
        }

        this.selfTester.start(bytes, null);
    }

    @Override
    public final void fillState(SessionState state) {
        // Whether contains finds an existing entry depends on CommandListener's equals; the state
        // passed in by initTask is fresh, so the listener is added there.
        command.CommandListener t = new command.CommandListener();
        if (!state.items.contains(t)) {
            state.items.add(t);
        }
    }

    @Override
    public final boolean handleLog(String tag, String message) {
        Log.d("DummyVMSelfTest", tag + " " + message);
        return false;
    }

    @Override
    public final void onSelfTestResult(int code, String data, boolean finished) {
        // Once the run has ended, results are not queued. Instead the sender gets one notification
        // with code 5 when the tester reports a true state, and code 3 otherwise.
        if (!this.running.get()) {
            int messageCode = 3;
            if (this.selfTester.getState()) {
                messageCode = 5;
            }
            DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
            notification.setAppId(this.packageInfo.getApplicationId());
            notification.setMessageTime(new Date());
            notification.setMessageType(121);
            notification.setMessageCode(messageCode);
            try {
                ((DavmListener) this.sender.payload).onNotification(notification, "DummyDAVMNotification");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            NativeMessage message = NativeMessage.newInstance();
            message.setType((byte)121);
            boolean isData = data.equals("data");
            MessageQueue queue = this.device;
            // Any data other than the literal "data" is sent first as its own code 6 message
            // carrying the text bytes, so it reaches the queue ahead of the status message. A null
            // data string throws here, and the catch below drops the whole result.
            if (!isData) {
                NativeMessage detail = NativeMessage.newInstance();
                detail.setType((byte)121);
                detail.setCode((byte)6);
                detail.setBody(data.getBytes());
                detail.setSize((short)data.getBytes().length);
                queue.enqueue(detail);
            }

            message.setCode((byte)5);
            // Only the low byte of code is kept, so 300 becomes 44; finished becomes 1 or 0,
            // giving a two-byte body.
            byte codeByte = (byte)(code & 255);
            byte finishedByte = (byte)((finished ? 1 : 0) & 255);
            message.setBody(new byte[]{codeByte, finishedByte});
            message.setSize((short)2);
            queue.enqueue(message);
            // While the tester reports a false state, the same two-byte body is queued again under
            // code 3.
            if (!this.selfTester.getState()) {
                NativeMessage result = NativeMessage.newInstance();
                result.setType((byte)121);
                result.setCode((byte)3);
                result.setBody(new byte[]{codeByte, finishedByte});
                result.setSize((short)2);
                queue.enqueue(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void stopPackage(boolean force) {
        // The stopped flag keeps the tester from being stopped twice.
        if (this.stopped.get()) {
            return;
        }

        this.selfTester.stop();

        String tag = "DummyVMSelfTest";
        String text = "DummyVM(SelfTest) stopping ";
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        if (force) {
            text = "forced";
        } else {
            text = "normal";
        }

        builder.append(text);
        Log.i(tag, builder.toString());
    }
}
