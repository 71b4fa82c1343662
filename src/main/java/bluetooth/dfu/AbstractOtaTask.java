package bluetooth.dfu;

import app.packet.Response2;

/**
 * Listener of a DFU adapter; every event is a no-op until a subclass takes it. Events arrive on
 * the adapter's handler thread.
 */
public abstract class AbstractOtaTask {
    /** The adapter's connection state changed (BaseDfuAdapter.setState). */
    public void onStateChanged(int state) {
    }

    /** The running task reached a new process state (BaseTask.STATE_*). */
    public void onProcessStateChanged(int state) {
    }

    public void onProgressChanged(Response2 progress) {
    }

    public void onError(int type, int code) {
    }

    /** The device reported its firmware version. */
    public void onVersionDetected(long currentVersion) {
    }
}
