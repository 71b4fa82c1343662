/*
 * Drives one over-the-air firmware upgrade through a BluetoothDfuAdapter and records its progress
 * as an OtaState. The constructor fixes which image is sent. connectDevice hands the target
 * address to the adapter and queues the adapter's task on its executor. updateState stores each
 * new state and, when an update callback is attached, turns some states into status reports,
 * detection control or the next connect. getBinFileVersion reads the version carried by a parsed
 * image header, and cleanUp resets and releases the adapter and then detaches it and the callback.
 */
package app.comm.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.ble.ConfigBuilder;
import app.ble.GattConfig;
import app.bytes.StringChecks;
import app.bluetooth3.A2dpHelper;
import app.bluetooth3.HfpProfileManager;
import app.firmware.SubFileInfo;
import image.FirmwareImage;
import app.gatt.GattClient;
import app.log.AppLog;
import app.ota.OtaUpdateTask;
import app.packet.Config;
import app.packet.ResponseHeader;
import app.packet.UpgradeConfig;
import app.packet.UpgradeConfigBuilder;
import core.ProfileConnection;
import adapter.BaseProtocolAdapter;
import app.ui.install.UiInstallTask;
import app.vci.VciController;
import bluetooth.dfu.BluetoothDfuAdapter;
import bluetooth.dfu.GattInfo;
import bluetooth.dfu.ProfileStateCallback;
import diag.info.DeviceVersion;
import diag.info.InfoBuilder;
import com.peldatix.Sha256Response;
import log.Logger2;

public final class OtaUpgrader {

    /**
     * Used to open sub-file images from app resources in getBinFileVersion, and by OtaRequest to
     * load the configured image when a version is detected.
     */
    public final Context context;
    /**
     * Fixed at construction. OtaRequest loads the image it names to learn the latest version it
     * reports.
     */
    public final UpgradeConfig upgradeConfig;

    /**
     * Must be assigned by the owner before connectDevice, which dereferences it unconditionally.
     * cleanUp sets it back to null.
     */
    public BluetoothDfuAdapter dfuAdapter;
    public String deviceAddress;
    /**
     * Filled by OtaRequest.onVersionDetected from the adapter's settings and cleared by cleanUp.
     */
    public Config firmwareFile;

    public OtaUpdateTask upgradeCallback;
    /**
     * Written by updateState, and by connectDevice without any notification. TaskRunnable's
     * timeout job reads it.
     */
    public OtaState state;

    public volatile boolean running = false;

    public static final int INITIAL_STEP = 0;

    /**
     * Copies path, type and extension from the builder into the config by hand. Version and header
     * checks are both turned off, so only these three fields describe the image.
     */
    public OtaUpgrader(Context context) {
        this.state = OtaState.IDLE;
        this.context = context;
        UpgradeConfigBuilder builder = new UpgradeConfigBuilder();
        builder.path = "images/OTA-V1.0.8.bin";
        builder.type = 1;
        builder.extension = "bin";
        UpgradeConfig config = new UpgradeConfig();
        config.type = builder.type;
        config.path = builder.path;
        config.extension = builder.extension;
        config.versionCheckEnabled = false;
        config.versionInfo = null;
        config.headerCheckEnabled = false;
        config.headerInfo = null;
        this.upgradeConfig = config;
    }

    public void connectDevice(String address) {
        // A call made while waiting for the OTA-mode device sets OTA_MODE_DEVICE_FETCHED directly,
        // so updateState and its callback are bypassed. In any other state the state is left as it
        // is.
        if (state == OtaState.WAITING_FOR_OTA_MODE_DEVICE) {
            state = OtaState.OTA_MODE_DEVICE_FETCHED;
        }

        AppLog.debug("%s start to connect device: %s", "f", address);
        GattInfo gattInfo = new GattInfo();
        gattInfo.name = address;
        gattInfo.version = 3;

        // When the new GattInfo has no session, one is built from its own UUIDs with enabled set
        // to false. The characteristic UUID fills the DFU slot and the service UUID fills the OTA
        // slot.
        if (gattInfo.session == null) {
            ConfigBuilder builder = new ConfigBuilder();
            builder.dfuServiceUuid = ParcelUuid.fromString(gattInfo.characteristicUuid.toString());
            builder.otaServiceUuid = ParcelUuid.fromString(gattInfo.serviceUuid.toString());
            builder.enabled = false;
            gattInfo.session = builder.build();
        }

        BluetoothDfuAdapter dfuAdapter = this.dfuAdapter;
        String name = gattInfo.name;
        int version = gattInfo.version;
        GattConfig config = gattInfo.session;
        // The install task carries the address in extra, the version in code and the session
        // config in owner. The adapter keeps the task together with the same version.
        UiInstallTask task = new UiInstallTask();
        task.extra = name;
        task.payload = "";
        task.code = version;
        task.owner = config;
        dfuAdapter.installTask = task;
        dfuAdapter.version = version;
        Logger2.assertLogIf("connectDevice:" + dfuAdapter.installTask.toString(), dfuAdapter.debugLog);

        // extra holds the address just stored, so an empty address ends here with logs, and the
        // adapter's task is not queued.
        if (StringChecks.isEmpty((String) dfuAdapter.installTask.extra)) {
            Logger2.info("address is null or empty");
            AppLog.error("%s connect device failed", "f");
        } else {
            BluetoothDevice bluetoothDevice = null;
            if (!TextUtils.isEmpty(name)) {
                BluetoothAdapter bluetoothAdapter = dfuAdapter.bluetoothAdapter;
                if (bluetoothAdapter == null) {
                    Logger2.info("mBluetoothAdapter == null");
                    bluetoothDevice = null;
                } else {
                    // getRemoteDevice throws IllegalArgumentException for a malformed address.
                    // That case is logged and leaves the device null, as a missing Bluetooth
                    // adapter does, and the task is queued either way.
                    try {
                        bluetoothDevice = bluetoothAdapter.getRemoteDevice(name);
                    } catch (Exception e) {
                        Logger2.warn(e.toString());
                        bluetoothDevice = null;
                    }
                }
            }
            dfuAdapter.device = bluetoothDevice;
            // The connection proceeds on the adapter's executor. This method returns as soon as
            // the task is queued.
            dfuAdapter.executor.execute(dfuAdapter.task);
        }
    }

    /**
     * Returns the version of the entry whose label is "OTA Header", else 0. Both paths return
     * the version's rawValue. Logging pads to 8 hex digits,
     * e.g. 65544 prints as 0x00010008.
     */
    public long getBinFileVersion(ResponseHeader header) {
        List<SubFileInfo> subFileInfoList = null;
        // Headers with sub-files use the primary list in mode 1 and the secondary list otherwise.
        // The method returns on the first entry labelled OTA Header; if no entry matches, the loop
        // ends and 0 is returned.
        if (header.hasSubFiles) {
            if (header.mode == 1) {
                subFileInfoList = header.primarySubFiles;
            } else {
                subFileInfoList = header.secondarySubFiles;
            }
            Iterator iterator = subFileInfoList.iterator();
            while (iterator.hasNext()) {
                SubFileInfo subFileInfo = (SubFileInfo) iterator.next();
                int pageIndex = subFileInfo.pageIndex;
                int icType = subFileInfo.icType;

                FirmwareImage firmwareImage = null;
                // A pageIndex of 1 opens the image from app resources through the context. Any
                // other value opens it from a file.
                if (pageIndex == 1) {
                    firmwareImage = subFileInfo.openFromResource(context, icType, INITIAL_STEP);

                } else {
                    firmwareImage = subFileInfo.openFromFile(icType, INITIAL_STEP);
                }

                InfoBuilder builder = new InfoBuilder();
                builder.protocolVersion = firmwareImage.protocolVersion;
                builder.icType = icType;
                builder.label = subFileInfo.title;
                builder.subType = subFileInfo.getBitInBank();
                builder.binId = subFileInfo.binId;
                // The returned value comes from the entry's unpackedSize, not from the opened
                // image.
                builder.rawValue = subFileInfo.unpackedSize;
                builder.mode = 2;
                DeviceVersion version = builder.build();

                if ("OTA Header".equals(version.label)) {
                    AppLog.debug("%s bin file version: %s", "f", String.format("0x%08X (%s)", version.rawValue, version.versionName));
                    return version.rawValue;
                }
            }
        } else {
            // Without sub-files, only the first image is inspected and rawValue comes from the
            // header itself. A null or empty image list yields 0.
            ArrayList<FirmwareImage> firmwareImageList = header.images;
            FirmwareImage firmwareImage;
            if (firmwareImageList != null && !firmwareImageList.isEmpty()) {

                firmwareImage = header.images.get(0);
            } else {
                firmwareImage = null;
            }
            if (firmwareImage == null) {
                return 0L;
            }

            InfoBuilder builder = new InfoBuilder();
            builder.protocolVersion = firmwareImage.protocolVersion;
            builder.icType = header.icType;
            builder.label = firmwareImage.label;
            builder.binId = firmwareImage.binId;
            builder.rawValue = header.rawValue;
            builder.mode = 2;
            DeviceVersion version = builder.build();
            if ("OTA Header".equals(version.label)) {
                AppLog.debug("%s bin file version: %s", "f", String.format("0x%08X (%s)", version.rawValue, version.versionName));
                return version.rawValue;
            }
        }
        return 0L;
    }

    /**
     * The state is stored even when no callback is attached. Side effects happen only when one is.
     */
    public void updateState(OtaState newState) {
        this.state = newState;
        if (this.upgradeCallback != null) {
            AppLog.debug("%s OTA state changed: %s", "b", newState);
            // Branches are chosen by ordinal, so they depend on the declaration order of OtaState.
            // 0 IDLE only logs. 3 PREPARED makes the detector connect to the address in
            // task.primary. 5 WAITING_FOR_OTA_MODE_DEVICE stops detection with false. 7, 8 and 9
            // send status 2, 4 and 5, and 9 SUCCESSFUL also stops detection with true. Ordinals 1,
            // 2, 4, 6 and 10 only log, so reordering or inserting constants shifts these actions.
            int ordinal = newState.ordinal();

            OtaUpdateTask task = this.upgradeCallback;
            if (ordinal != 0) {
                VciController vciController = (VciController) task.owner;
                if (ordinal != 3) {
                    if (ordinal != 5) {
                        Sha256Response statusReporter = (Sha256Response) task.secondary;
                        if (ordinal != 7) {
                            if (ordinal != 8) {
                                if (ordinal == 9) {
                                    AppLog.debug("%s OTA upgrade successful", "b");
                                    statusReporter.sendUpgradeStatus(5);
                                    VciController.stopDetection(vciController, true);
                                }
                            } else {
                                statusReporter.sendUpgradeStatus(4);
                            }
                        } else {
                            AppLog.debug("%s start to upgrade", "b");
                            statusReporter.sendUpgradeStatus(2);
                        }
                    } else {
                        AppLog.debug("%s waiting for ota mode device, release and resume the auto detection", "b");
                        VciController.stopDetection(vciController, false);
                    }
                } else {
                    AppLog.debug("%s upgrade prepared, connect device", "b");
                    vciController.otaDetector.connectDevice((String) task.primary);
                }
            } else {
                AppLog.debug("%s upgrade idle", "b");
            }
        }
    }

    /**
     * Does nothing when no adapter is attached. IDLE is set first, while upgradeCallback is still
     * attached, so the callback sees that transition before it is detached. The IDLE state also
     * stops TaskRunnable's timeout job from reporting afterwards.
     */
    public void cleanUp() {
        if (this.dfuAdapter != null) {
            this.updateState(OtaState.IDLE);
            ProfileConnection profileConnection = this.dfuAdapter.profileConnection;
            if (profileConnection != null) {
                profileConnection.disconnect();
            }

            BluetoothDfuAdapter dfuAdapter = this.dfuAdapter;
            dfuAdapter.buffer = null;
            dfuAdapter.version = 0;
            // Part of returning the adapter's buffer, version and MTU to their starting values.
            dfuAdapter.setMtu(4096);
            GattClient deviceInfo = dfuAdapter.deviceInfo;
            if (deviceInfo != null) {
                deviceInfo.disconnect();
            }

            ThreadPoolExecutor executor = dfuAdapter.executor;
            // ThreadPoolExecutor.remove drops the task only if it is still queued. A task that is
            // already running is not stopped here.
            executor.remove(dfuAdapter.task);
            Logger2.assertLogIf("clean up DFU Adapter", dfuAdapter.verboseLog);
            dfuAdapter.writeOffset = 0;
            dfuAdapter.writeLength = 0;
            dfuAdapter.installTask = null;
            dfuAdapter.version = 0;
            dfuAdapter.buffer = null;
            ProfileConnection connection = dfuAdapter.profileConnection;
            if (connection != null) {
                connection.disconnect();
            }

            dfuAdapter.device = null;
            // Detaches the adapter's listeners from the HFP and A2DP managers and from the
            // device-info client, so they no longer call into this adapter.
            HfpProfileManager hfpProfileManager = dfuAdapter.hfpProfileManager;
            CopyOnWriteArrayList listeners;
            if (hfpProfileManager != null) {
                listeners = hfpProfileManager.callbacks;
                if (listeners != null) {
                    listeners.remove(dfuAdapter.profileListener);
                }
            }

            A2dpHelper a2dpHelper = dfuAdapter.profileManager;
            if (a2dpHelper != null) {
                ProfileStateCallback listener = dfuAdapter.profileCallback;
                listeners = a2dpHelper.callbacks;
                if (listeners != null) {
                    listeners.remove(listener);
                }
            }

            GattClient gattClient = dfuAdapter.deviceInfo;
            if (gattClient != null) {
                gattClient.removeCallback(dfuAdapter.settingsListener);
            }

            BaseProtocolAdapter resource = dfuAdapter.settingsHolder;
            if (resource != null) {
                resource.release();
            }

            ThreadPoolExecutor shutdownExecutor = dfuAdapter.executor;
            if (shutdownExecutor != null) {
                // shutdown lets running work finish but rejects new tasks. A later connectDevice
                // therefore needs a fresh adapter assigned.
                shutdownExecutor.shutdown();
            }

            // Clearing the static instance and these references ends the pairing. A second cleanUp
            // then finds a null adapter and returns at once.
            BluetoothDfuAdapter.instance = null;
            this.firmwareFile = null;
            this.deviceAddress = null;
            this.upgradeCallback = null;
            this.dfuAdapter = null;
        }
    }
}
