package bluetooth.dfu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import app.gatt.GattClient;
import app.handler.MessageHandler;
import app.packet.Config;
import app.packet.Response2;
import app.peripheral.manager.BleConnection;
import app.ui.install.UiInstallTask;
import base.BaseTask;
import config.ReportParams;
import core.ProfileConnection;
import log.Logger2;

/**
 * Common part of a DFU adapter: its state, the device link, the running task and the hand-over of
 * task events (what 1 status, 2 error, 3 response, 4 adapter state) to the listener on the
 * adapter's handler.
 */
public abstract class BaseDfuAdapter {
    public String tag = "DfuAdapter";
    public String logTag = "DfuAdapter";
    public boolean debugEnabled = true;
    public boolean debugLog = true;
    public boolean verboseLog = false;
    public boolean logEnabled = true;

    public Context context;
    public final Handler handler = new MessageHandler(this, Looper.getMainLooper(), 12);
    public final Object lock = new Object();
    public AbstractOtaTask listener;
    public Object pendingCallback;
    public final AdapterCallback adapterCallback = new AdapterCallback(this);

    /** Base connection state, and the state last set (the base with step bits added). */
    public int state;
    public volatile int currentState;
    public int connectRetries = 3;
    public volatile int status;
    public volatile boolean connected;
    public boolean processing = true;
    public volatile int processState;
    public int pendingState;
    public int pendingBase;

    public BleConnection deviceTracker;
    public Object adapterConfig;
    public ProfileConnection profileConnection;
    public Object activeProfile;
    public GattClient deviceInfo;
    public UiInstallTask installTask;
    public int version;
    public byte[] buffer;
    public int mtu = 23;
    public int writeOffset;
    public int writeLength;

    public Config firmwareFile;
    public ReportParams reportParams;
    public BaseTask dfuTask;

    /** Starts the adapter in the given state; the listener learns it at once. */
    public void start(int initialState) {
        Logger2.assertLogIf(String.format(Locale.US, "start, state=0x%04X", initialState), debugLog);
        this.state = initialState & 0xFF00;
        setState(initialState);
    }

    public void setState(int newState) {
        this.currentState = newState;
        Logger2.assertLogIf(String.format(Locale.US, "state=0x%04X", newState), debugLog);
        postEvent(newState);
    }

    /** Hands an adapter state to the listener (what 4). */
    public final void postEvent(int event) {
        handler.sendMessage(handler.obtainMessage(4, event));
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /** The device told its protocol: the connect waiting on lock goes on. */
    public void onProtocolReady() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /** A bond the connect waited for finished (bonded or not). */
    public void finishPendingBond() {
        this.pendingState = 0;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /** Stops the running task and drops the device link. */
    public void disconnect() {
        BaseTask task = this.dfuTask;
        if (task != null) {
            task.abort();
        }
        if (deviceTracker != null) {
            deviceTracker.disconnect();
        }
        if (profileConnection != null) {
            profileConnection.disconnect();
        }
        setState(state | 0x800);
    }

    /** Sends one DFU packet over the adapter's device link; false when it could not be sent. */
    public boolean sendPacket(int opcode, byte[] payload) {
        return false;
    }

    /** The device's firmware version is known: the listener learns it on the handler. */
    public final void postVersion(long version) {
        handler.post(() -> {
            AbstractOtaTask listener = this.listener;
            if (listener != null) {
                listener.onVersionDetected(version);
            }
        });
    }

    /** Runs on the handler: what 1 status, 2 error, 3 response, 4 adapter state. */
    public static void dispatchState(BaseDfuAdapter adapter, int what, Object obj) {
        AbstractOtaTask listener = adapter.listener;
        switch (what) {
            case 1:
                adapter.processState = (Integer) obj;
                if (listener != null) {
                    listener.onProcessStateChanged(adapter.processState);
                }
                break;
            case 2:
                ErrorInfo errorInfo = (ErrorInfo) obj;
                if (listener != null) {
                    listener.onError(errorInfo.errorType, errorInfo.errorCode);
                }
                break;
            case 3:
                if (listener != null) {
                    listener.onProgressChanged((Response2) obj);
                }
                break;
            case 4:
                if (listener != null) {
                    listener.onStateChanged((Integer) obj);
                }
                break;
            default:
                break;
        }
    }
}
