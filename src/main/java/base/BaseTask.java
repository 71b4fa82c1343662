package base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Locale;

import app.dfu.DfuError;
import app.packet.Response2;
import com.realsil.sdk.dfu.DfuException;
import config.ReportParams;
import core.DfuCallback;
import log.Logger2;
import scan.ScanSettings2;

/**
 * One firmware update run on its own thread: run() initializes, performs the update (executeDfu)
 * and reports process states, progress, errors and the end to the DfuCallback.
 */
public abstract class BaseTask extends Thread {
    // Process states reported through DfuCallback.onStatus: those of a running update carry bit
    // 0x200 (busy, connected); the end states do not.
    public static final int STATE_STARTED = 514;
    public static final int STATE_IMAGE_SENT = 523;
    public static final int STATE_FINISHED = 0x102;
    public static final int STATE_ABORTED = 0x103;
    public static final int STATE_ERROR = 0x104;

    public final Context context;
    public final ReportParams dfuConfig;
    public final DfuCallback callback;

    public boolean debugEnabled = true;
    public boolean verboseEnabled = false;
    public volatile boolean initialized;
    public volatile boolean aborted;
    public volatile int errorState;
    public volatile int processState;
    public volatile int connectionState;
    public int finishState = STATE_FINISHED;
    public int dfuMode;
    public int otaWorkMode;

    public String deviceAddress;
    public String otaDeviceAddress;
    public String deviceName;

    public final Object scanLock = new Object();
    public final Object connectionLock = new Object();
    public final Object writeLock = new Object();
    public final Object readLock = new Object();
    public final Object responseLock = new Object();
    public volatile boolean deviceFound;
    public volatile boolean connectedCallbackCome;
    public volatile boolean writeCallbackCome;
    public volatile boolean readCallbackCome;
    public volatile boolean resendRequired;
    public volatile byte[] readValue;

    /** Payload bytes per data packet, from the MTU. */
    public int transferBuffer;
    public int imageUpdateOffset;
    public int imageUpdateSize;

    public final OtaDeviceInfo otaDeviceInfo = new OtaDeviceInfo();
    public final ProgressInfo progressInfo = new ProgressInfo();

    public BaseTask(Context context, ReportParams dfuConfig, DfuCallback callback) {
        super("DfuTask");
        this.context = context;
        this.dfuConfig = dfuConfig != null ? dfuConfig : new ReportParams();
        this.callback = callback;
        this.deviceAddress = this.dfuConfig.address;
    }

    /** Performs the update itself; an error is thrown as a DfuException carrying its code. */
    public abstract void executeDfu() throws DfuException;

    @Override
    public void run() {
        try {
            initialize();
            loadConfig();
            notifyProcessStateChanged(STATE_STARTED);
            executeDfu();
        } catch (DfuException e) {
            Logger2.info(e.toString());
            // An error already reported (notifyError) is not reported twice.
            if (processState != STATE_ERROR && processState != STATE_ABORTED) {
                notifyError(e.getErrorCode(), true);
            }
        } finally {
            destroy();
        }
    }

    public void initialize() {
        this.errorState = 0;
        this.aborted = false;
        this.connectionState = 0;
    }

    public void destroy() {
        this.initialized = false;
    }

    public void loadConfig() {
    }

    public boolean startLeScan(ScanSettings2 scanSettings) {
        return false;
    }

    public void stopLeScan() {
    }

    /** Asks the running task to stop at its next check. */
    public void abort() {
        this.aborted = true;
        synchronized (responseLock) {
            responseLock.notifyAll();
        }
        synchronized (writeLock) {
            writeLock.notifyAll();
        }
    }

    public final ReportParams getDfuConfig() {
        return dfuConfig;
    }

    public final OtaDeviceInfo getOtaDeviceInfo() {
        return otaDeviceInfo;
    }

    public final ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    public final void notifyProcessStateChanged(int state) {
        this.processState = state;
        if (debugEnabled) {
            Logger2.assertLog(String.format(Locale.US, "processState=0x%04X", state));
        }
        if (callback != null) {
            callback.onStatus(state);
        }
    }

    /** Reports the error once; terminate also marks the task aborted so its loops stop. */
    public final void notifyError(int errorCode, boolean terminate) {
        this.errorState = errorCode;
        if (terminate) {
            this.aborted = true;
        }
        this.processState = errorCode == 4128 ? STATE_ABORTED : STATE_ERROR;
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

    /** A GATT call failed (errorState says how): the threads waiting on the link go on and fail. */
    public final void notifyGattError() {
        synchronized (connectionLock) {
            connectionLock.notifyAll();
        }
        synchronized (responseLock) {
            responseLock.notifyAll();
        }
        synchronized (writeLock) {
            writeLock.notifyAll();
        }
    }

    public final void notifyFinished(int state) {
        notifyProcessStateChanged(state);
    }

    public final void notifyProgressChanged() {
        if (callback != null) {
            Response2 response = new Response2();
            response.processState = processState;
            response.bytesSent = progressInfo.bytesSent;
            response.totalBytes = progressInfo.imageTotalSize;
            response.progress = progressInfo.getProgress();
            callback.onResponse(response);
        }
    }

    /** A disconnected (0) or closed (1280) state wakes every thread waiting for the connection. */
    public final void setConnectionState(int state) {
        this.connectionState = state;
        if (state == 0 || state == 1280) {
            synchronized (connectionLock) {
                connectionLock.notifyAll();
            }
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
            synchronized (writeLock) {
                writeLock.notifyAll();
            }
        }
    }

    public final void waitUntilDisconnected() {
        long end = System.currentTimeMillis() + 10000L;
        synchronized (connectionLock) {
            while (connectionState != 0 && connectionState != 1280) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    Logger2.info("wait for disconnect timeout");
                    break;
                }
                try {
                    connectionLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    public final boolean isConnected() {
        return connectionState == 515;
    }

    public final BluetoothDevice getRemoteDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return null;
        }
        try {
            return adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Logger2.info(e.toString());
            return null;
        }
    }

    /** The task's profile (A2DP) link came up: a waiting connect goes on. */
    public void onProfileConnected() {
        synchronized (connectionLock) {
            connectionLock.notifyAll();
        }
    }

    public final void checkAborted() throws DfuError {
        if (aborted) {
            throw new DfuError("user aborted", 4128, 0);
        }
    }

    /** What the device reports about itself before the update. */
    public static final class OtaDeviceInfo {
        public int icType;
        public byte[] deviceMac;
        public int specVersion;
        public int protocolType;
        public int batteryLevel;
    }

    /** Bytes sent of the image being transferred. */
    public static final class ProgressInfo {
        public int bytesSent;
        public int maxFileCount = 1;
        public int currentFileIndex;
        public int currentImageSize;
        public int imageTotalSize;

        public void addBytesSent(int count) {
            this.bytesSent += count;
        }

        public int getProgress() {
            return imageTotalSize <= 0 ? 0 : (int) Math.min(100L, bytesSent * 100L / imageTotalSize);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "ProgressInfo {file %d/%d, %d/%d bytes (%d%%)}", currentFileIndex + 1,
                    maxFileCount, bytesSent, imageTotalSize, getProgress());
        }
    }
}
