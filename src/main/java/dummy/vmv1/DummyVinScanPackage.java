/*
 * Runs a native VIN scan as a diagnostic package and reports the outcome to the sender's
 * DavmListener. onStart resets the retries and the stop guard, starts a timer thread whose handler
 * gets a delayed message, and launches the scanner. The scanner reports each scan through
 * onMessage, which either restarts the scan or stops the timer and sends a code 3 notification
 * with the VIN; onDone sends a code 2 notification with no content. stopPackage stops the scanner
 * normally, or on a forced stop sets the stop guard, clears the base running flag and uses the
 * low-level stop.
 */
package dummy.vmv1;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.vinscan.VinScanner;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import diagnostic.service.Recyclable;
import diagnostic.service.ServiceNotifier;
import app.handler.MessageHandler;
import app.listener.StatusListener;
import app.pelnezo.DavmListener;

import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DummyVinScanPackage extends DummyPackage implements StatusListener {

    public int retriesLeft;
    public ServiceNotifier notifier;
    public AtomicBoolean running;
    public MessageHandler timerHandler;
    public HandlerThread timerThread;

    public String logPath;

    public DummyVinScanPackage(Context context, DiagnosticPackageInfo packageInfo, EventExecutorGroup executor) {
        super(context, packageInfo, executor);
    }

    @Override
    public final void onStart() {
        this.retriesLeft = 0;
        this.running.set(false);
        super.onStart();

        if (this.timerHandler == null) {
            // A Java thread can be started only once, so a thread that has already run is replaced
            // by a new one with the same name before start.
            if (this.timerThread.getState() != Thread.State.NEW) {
                this.timerThread = new HandlerThread(this.timerThread.getName());
            }
            this.timerThread.start();
            this.timerHandler = new MessageHandler(this, this.timerThread.getLooper(), 7);
        }

        // The handler receives the delayed message after 90000 ms, or 90 seconds, unless stopTimer
        // quits the thread first, since quitting the looper drops undelivered messages.
        this.timerHandler.sendEmptyMessageDelayed(1987, 90000L);
        VinScanner.setLogPath(this.logPath);
        VinScanner.start("libvin.so");
    }

    @Override
    public final void onEvent(Recyclable m) {
    }

    @Override
    public final void onMessage(String vin) {
        // the base service's running flag; this class's own running field is the stop guard.
        AtomicBoolean vmActive = super.running;
        if (vmActive.get()) {
            // a complete VIN has 17 characters
            if (!TextUtils.isEmpty(vin) && vin.length() == 17 || this.retriesLeft <= 0) {
                Log.d("DummyVMVinScaner", "vin scaned out(or retry out):" + vin);
                this.stopTimer();
                try {
                    this.sendNotification(3, vin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("DummyVMVinScaner", "vin scan failed,try again...");
                --this.retriesLeft;
                // The base running flag is read again because a forced stop clears it; if it is
                // now off, the scan is ended and reported instead of restarted.
                if (vmActive.get()) {
                    VinScanner.start("libvin.so");
                } else {
                    Log.d("DummyVMVinScaner", "vin scaned end when wanna try again:" + vin);
                    this.stopTimer();
                    try {
                        this.sendNotification(3, vin);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.d("DummyVMVinScaner", "vin scaned end when vm has stopped:" + vin);
            this.stopTimer();
            try {
                this.sendNotification(3, vin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onDone() {
        try {
            this.sendNotification(2, (String)null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void fillState(SessionState state) {
        command.CommandListener listener = new command.CommandListener();
        if (!state.items.contains(listener)) {
            state.items.add(listener);
        }
    }

    @Override
    public final boolean handleLog(String tag, String message) {
        Log.d("DummyVMVinScaner", tag + " " + message);
        return false;
    }

    @Override
    public final void stopPackage(boolean force) {
        // This field is set to true only by the forced branch below, so after a forced stop every
        // later stop call returns here until onStart resets it; a normal stop leaves it false.
        if (this.running.get()) {
            return;
        }

        if (this.notifier != null) {

            // Scanner control is skipped entirely when no notifier is set, but the log line below
            // is still written.
            if (!force) {
                VinScanner.stop();
            } else {
                this.running.set(true);
                super.running.set(false);
                VinScanner.stopLow();
            }

        }

        String tag = "DummyVMVinScaner";
        String text = "DummyVM(VinScaner) stopping ";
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

    public final void sendNotification(int messageCode, String content) {
        byte[] bytes = new byte[0];
        // Null or empty content, or content that fails to encode, leaves bytes empty, so the
        // notification carries null content; a 17-character ASCII VIN becomes 17 bytes.
        if (!TextUtils.isEmpty(content)) {
            try {
                bytes = content.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        DummyDAVMNotification m = DummyDAVMNotification.newInstance();
        m.setAppId(this.packageInfo.getApplicationId());
        m.setMessageTime(new Date());
        m.setMessageType(121);
        m.setMessageCode(messageCode);

        if (bytes.length > 0) {
            m.setMessageContent(bytes);
        } else {
            m.setMessageContent(null);
        }

        try {
            ((DavmListener) this.sender.payload).onNotification(m, "DummyDAVMNotification");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void stopTimer() {
        // Being synchronized and null-checked, the method quits the timer only once, even though
        // onMessage reaches it on several paths.
        if (this.timerHandler == null) {
            return;
        }

        this.timerThread.quit();

        this.timerHandler = null;
        Log.d("DummyVMVinScaner", "vin scan timer thread stopped.");
    }


}
