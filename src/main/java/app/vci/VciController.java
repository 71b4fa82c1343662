/*
 * Service that ties VCI channel detection to OTA upgrading. onStart subscribes to the AppCore
 * detector's channel events; onStop unsubscribes and cleans up the OTA upgrader. When a channel
 * appears while the upgrader is waiting for an OTA-mode device and holds an address, the
 * controller switches Bluetooth to OTA and pauses detection. It also stops the channel found under
 * id 2, then connects the upgrader to that address. stopDetection undoes the pause by resuming
 * detection while the detector is running, and optionally cleans up OTA state.
 */
package app.vci;

import android.text.TextUtils;

import com.draronex.appcore.AppCore;
import com.draronex.settings.SettingsStore;

import com.ralmezo.platform.MyExport;

import service.BaseDatabaseService;
import vci.detect.ChannelListener;
import vci.detect.VciChannel;
import vci.detect.VciDetector;
import app.log.AppLog;
import app.comm.channel.OtaState;
import app.comm.channel.OtaUpgrader;

import java.util.ArrayList;
import java.util.HashMap;

public final class VciController extends BaseDatabaseService implements ChannelListener {
    public static final int TYPE_VCI = 0;
    public final AppCore appCore;
    public final HashMap deviceMap;
    /**
     * Built from the AppCore context in the constructor; its state and deviceAddress decide
     * whether a new channel triggers the OTA switch.
     */
    public final OtaUpgrader otaDetector;
    public final SettingsStore settings;

    public VciController(AppCore appCore, SettingsStore store) {
        super(3);
        this.appCore = appCore;
        this.settings = store;
        this.otaDetector = new OtaUpgrader(appCore.context);
        this.deviceMap = new HashMap();
    }

    /**
     * Static helper that takes the controller explicitly. It releases the VCI to detection again
     * (resumes it) while the detector is running, and clears OTA state only when asked.
     */
    public static void stopDetection(VciController controller, boolean cleanUpOta) {
        AppCore appCore = controller.appCore;
        VciDetector vciDetector = appCore.vciDetector;
        if (vciDetector != null && vciDetector.running.get()) {
            appCore.vciDetector.resumeDetect();
        }
        if (cleanUpOta) {
            controller.otaDetector.cleanUp();
        }
    }

    // Formats an IPv4 address packed little-endian into a long.
    public static String formatIpAddress(VciController controller, long address) {
        // Each byte is taken from the low end first; for example, 0x0100A8C0 gives 192.168.0.1.
        return (address & 0xffL) + "." + (address >> 8 & 0xffL) + "." + (address >> 16 & 0xffL) + "." + (address >> 24 & 0xffL);
    }

    /**
     * Pauses detection only when it is running, but stops the channel under id 2 whenever a
     * detector exists. Does nothing when AppCore has no detector.
     */
    public final void pauseDetection() {
        AppCore appCore = this.appCore;
        VciDetector vciDetector = appCore.vciDetector;
        if (vciDetector != null) {
            if (vciDetector.running.get()) {
                AppLog.debug("%s pause vci detection", "b");
                appCore.vciDetector.pauseDetect();
            }
            AppLog.debug("%s close bluetooth vci channel", "b");
            VciChannel vciChannel = appCore.vciDetector.findChannel(2);
            if (vciChannel != null) {
                vciChannel.stop();
            }
        }
    }

    @Override
    public final void onStart() {
        AppCore appCore = this.appCore;
        VciDetector vciDetector = appCore.vciDetector;
        if (vciDetector != null) {
            vciDetector.addChannelListener(this);
        }
    }

    @Override
    public final void onStop() {
        AppCore appCore = this.appCore;
        VciDetector vciDetector = appCore.vciDetector;
        if (vciDetector != null) {
            vciDetector.removeChannelListener(this);
        }
        OtaUpgrader otaUpgrader = this.otaDetector;
        if (otaUpgrader != null) {
            otaUpgrader.cleanUp();
        }
    }

    @Override
    public final void onChannelAdded(ArrayList arrayList, int i) {
        OtaUpgrader otaUpgrader = this.otaDetector;
        // All three conditions must hold. Any other channel addition, including one arriving while
        // no device address is set, is ignored.
        if (otaUpgrader != null && otaUpgrader.state == OtaState.WAITING_FOR_OTA_MODE_DEVICE && !TextUtils.isEmpty(otaUpgrader.deviceAddress)) {
            AppLog.debug("%s change to OTA work mode", "b");
            // The order matters: Bluetooth is switched and detection paused with the channel
            // stopped before the upgrader connects to the stored address.
            MyExport.SetBluetoothToOTA((byte) 0);
            pauseDetection();
            otaUpgrader.connectDevice(otaUpgrader.deviceAddress);
        }
    }

    @Override
    public final void onChannelRemoved(ArrayList arrayList, int i) {
    }
}
