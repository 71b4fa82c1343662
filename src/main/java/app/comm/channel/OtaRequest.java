package app.comm.channel;

import java.io.IOException;
import java.util.Locale;

import app.log.AppLog;
import app.ota.OtaUpdateTask;
import base.BaseTask;
import bluetooth.dfu.AbstractOtaTask;
import image.FirmwareImage;

/**
 * Pairs an upgrader with the update callback for one OTA step: the DFU adapter's events become
 * the upgrader's states and reach the update callback.
 */
public final class OtaRequest extends AbstractOtaTask {

    public final OtaUpdateTask callback;
    public final OtaUpgrader upgrader;

    public OtaRequest(OtaUpgrader task, OtaUpdateTask callback) {
        this.upgrader = task;
        this.callback = callback;
    }

    /** 0x102: the adapter is initialized, so the upgrade is prepared and the device is connected. */
    @Override
    public void onStateChanged(int state) {
        if (state == 0x102) {
            upgrader.updateState(OtaState.PREPARED);
        } else if (state == 4098) {
            upgrader.updateState(OtaState.FAILED);
            callback.onUpgradeError(state, "connect failed");
        }
    }

    /** The device's version against the version of the image to send (upgradeConfig). */
    @Override
    public void onVersionDetected(long currentVersion) {
        upgrader.firmwareFile = upgrader.dfuAdapter.getSettings();
        upgrader.updateState(OtaState.VERSION_DETECTED);
        long latestVersion = 0L;
        try {
            latestVersion = FirmwareImage.load(upgrader.context, upgrader.upgradeConfig).version;
        } catch (IOException e) {
            AppLog.error("%s read image version failed: %s", "b", e.toString());
        }
        callback.onVersionDetected(currentVersion, latestVersion);
    }

    /** 522 image transfer started, 524 image validated (activating), STATE_FINISHED done. */
    @Override
    public void onProcessStateChanged(int state) {
        if (state == 522) {
            upgrader.updateState(OtaState.UPGRADE_STARTED);
        } else if (state == 524) {
            upgrader.updateState(OtaState.FIRMWARE_ACTIVATING);
        } else if (state == BaseTask.STATE_FINISHED) {
            upgrader.updateState(OtaState.SUCCESSFUL);
        }
    }

    @Override
    public void onError(int type, int code) {
        upgrader.updateState(OtaState.FAILED);
        callback.onUpgradeError(code, String.format(Locale.US, "type 0x%04X, error 0x%04X", type, code));
    }
}
