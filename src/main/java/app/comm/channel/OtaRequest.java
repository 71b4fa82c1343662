package app.comm.channel;

import app.ota.OtaUpdateTask;
import bluetooth.dfu.AbstractOtaTask;

/**
 * Pairs an upgrader with the update callback for one OTA step.
 */
public final class OtaRequest extends AbstractOtaTask {

    public final OtaUpdateTask callback;
    public final OtaUpgrader upgrader;

    public OtaRequest(OtaUpgrader task, OtaUpdateTask callback) {
        this.upgrader = task;
        this.callback = callback;
    }
}
