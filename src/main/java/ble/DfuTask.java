/*
 * Runs the Bluetooth LE side of a firmware update: it scans for the target, connects with retries,
 * caches the OTA and DFU GATT services, enables control-point notifications, and exchanges
 * commands and image data with the device. Most steps follow one pattern: clear a flag, start an
 * asynchronous Android GATT or scan call, then wait on a shared lock (scanLock, connectionLock,
 * writeLock, readLock or responseLock) with a timeout until the flag is set and the lock is
 * notified, as onScanResult and onConnectionParamsNotification do. Failures are kept as a numeric
 * code in errorState and thrown as DfuError, with 4128 used for every user abort. The expected
 * order is connect, service discovery, checkDfuService, then prepareConnection, and only then
 * control commands and packet writes.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import base.BaseTask;
import app.bluetooth3.BluetoothService;
import util.DeviceAddress;
import com.draronex.appcore.diagnosis.DiagnosisUtils;
import compat.CompatUtils;
import config.ConnectionParameters;
import config.PacketSizeConfig;
import config.ReportParams;
import core.DfuCallback;
import core.ProfileConnection;
import app.util.DeviceUtils;
import app.dfu.DfuError;
import filter.ScanFilterBuilder;
import gattcompat.GattCompat;
import app.bytes.HexUtils;
import image.FirmwareImage;
import log.Logger2;
import app.hotspot.BackgroundTask;
import scan.LeScanner;
import scan.ScanSettings2;
import scan.ScannedDevice;
import scan.SpecScanRecord;
import R.StringHelper;

/**
 * Base DFU task with shared connection, scanning, notification and GATT read/write helpers.
 */
public abstract class DfuTask extends BaseTask {

    /**
     * Set by startLeScan and cleared by stopScan and stopLeScan; it is volatile because scan
     * callbacks and the waiting task thread run on different threads.
     */
    public volatile boolean scanning;
    /**
     * Shared BluetoothService singleton, taken in initialize; connectDevice and closeGatt go
     * through it, and its monitor also guards reads and writes.
     */
    public BluetoothService connectionManager;

    /**
     * Created lazily by initialize or startLeScan so that both of them reuse the same handler
     * instance.
     */
    public BleScanCallbackHandler scanCallback;
    /**
     * Built in initialize with no settings; startLeScan later fills in or replaces the settings
     * before each scan starts.
     */
    public LeScanner scanner;
    /**
     * The GATT client for the current link, assigned in connectDevice from the connection manager;
     * it may be null when the connection attempt failed.
     */
    public BluetoothGatt gatt;

    // BLE services and characteristics
    public BluetoothGattService dfuService;
    /**
     * Filled by findOtaCharacteristics; checkOtaCharacteristics reports 262 while it is still
     * null.
     */
    public BluetoothGattService otaService;
    /**
     * Must be non-null before enableNotifications or any control command, because those methods
     * use it without a null check; checkDfuService throws 263 while it is missing.
     */
    public BluetoothGattCharacteristic dfuControlCharacteristic;
    /**
     * Set to WRITE_TYPE_NO_RESPONSE in findOtaCharacteristics, so the write in enterOtaMode waits
     * 15 s for its callback instead of 30 s.
     */
    public BluetoothGattCharacteristic otaControlCharacteristic;
    public BluetoothGattCharacteristic otaMacAddrCharacteristic;
    public BluetoothGattCharacteristic otaDeviceInfoCharacteristic;
    public BluetoothGattCharacteristic dfuDataCharacteristic;

    // UUIDs
    public UUID otaServiceUuid;
    /**
     * These three start as the vendor defaults set in the constructor and are replaced by
     * loadUuidsFromConfig during initialize.
     */
    public UUID dfuServiceUuid;
    public UUID dfuControlUuid;
    public UUID dfuDataUuid;

    // RX state
    public volatile ResponseFrame notificationResponse = null;
    /**
     * Cleared by enableNotifications just before the CCCD write; the method fails with 266 if this
     * is still false after its 15 s wait.
     */
    public volatile boolean descriptorWritten = false;
    /**
     * Despite its name, readNotificationResponse uses this as its "response arrived" flag: it
     * clears it before waiting and treats false after the wait as a timeout.
     */
    public volatile boolean connParamsUpdated = false;
    /**
     * Cleared before requestMtu in prepareConnection; if it is still false after the 15 s wait,
     * the MTU result is only logged and not treated as an error.
     */
    public volatile boolean mtuChanged = false;

    /**
     * Copied from the config by loadConfig; when it is true, writePacketAndCount sends packets
     * without adding them to the progress count.
     */
    public volatile boolean skipValidation = false;

    /**
     * Bound to the main looper; destroy removes timeoutRunnable from it so that no pending timeout
     * runs after teardown.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BackgroundTask timeoutRunnable = new BackgroundTask(this, 4);

    // Pending opcode for notification matching
    public byte pendingOpcode = -1;
    /**
     * Set to true when a DFU transfer is in progress; none of the methods shown here read it.
     */
    public boolean dfuInProgress = false;

    // GATT callback registered for connections
    public final BaseProcessor gattCallback;

    /**
     * The constructor only sets default UUIDs and the GATT callback; the scanner and connection
     * manager stay null until initialize runs.
     */
    public DfuTask(Context context, ReportParams baseController, DfuCallback eventCallback) {
        super(context, baseController, eventCallback);
        this.otaServiceUuid = OtaServiceUuids.OTA_SERVICE_UUID;
        this.dfuServiceUuid = VendorServiceUuids.primaryServiceUuid;
        this.dfuDataUuid = VendorServiceUuids.writeCharUuid;
        this.dfuControlUuid = VendorServiceUuids.notifyCharUuid;
        // One callback object is reused for every connection attempt; connectDevice unregisters it
        // for the address before each connect call.
        this.gattCallback = new BaseProcessor(this);
    }

    /**
     * initialize must run before any scan or connection, because it creates connectionManager and
     * scanner and replaces the default UUIDs.
     */
    @Override
    public final void initialize() {
        super.initialize();
        BluetoothService.init(this.context);
        this.connectionManager = BluetoothService.instance;
        if (this.scanCallback == null) {
            this.scanCallback = new BleScanCallbackHandler(this, 0);
        }
        this.scanner = new LeScanner(this.context, null, this.scanCallback);
        // Loading the UUIDs here, after super.initialize, lets the configured values override the
        // constructor defaults.
        loadUuidsFromConfig();
        this.initialized = true;
        Logger2.assertLogIf("DfuTask initialized", debugEnabled);
    }

    /**
     * Pending timeout callbacks are removed before the base class tears down, so none of them can
     * fire on a destroyed task.
     */
    @Override
    public final void destroy() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.timeoutRunnable);
        }
        super.destroy();
    }

    /**
     * The UUIDs are assigned one at a time, so an exception partway through keeps the values
     * already assigned. For example, if dfuData is missing, the OTA and DFU service UUIDs are
     * updated while the data and control UUIDs keep their earlier values.
     */
    public final void loadUuidsFromConfig() {
        try {
            this.otaServiceUuid = getDfuConfig().gattConfig.otaService.getUuid();
            this.dfuServiceUuid = getDfuConfig().gattConfig.dfuService.getUuid();
            this.dfuDataUuid = getDfuConfig().gattConfig.dfuData.getUuid();
            this.dfuControlUuid = getDfuConfig().gattConfig.dfuControlPoint.getUuid();
        } catch (Exception e) {
            Logger2.info(e.toString());
        }
    }

    // ===== Scan =====

    /** Handle scan result - called when device is found during scan */
    public void onScanResult(ScannedDevice result) {
        // Matching depends on the process state. In state 519, which scanForDevice reports, the
        // advertisement's manufacturer data must equal the expected device identity. In state 515,
        // which scanAndWait reports, the advertiser's address must equal deviceAddress. Every
        // other state is ignored.
        BluetoothDevice device = result.device;
        SpecScanRecord specScanRecord = SpecScanRecord.parseFromBytes(result.scanRecord);
        boolean deviceMatch;

        if (this.processState == 519) {
            if (specScanRecord == null) {
                Logger2.verboseIf("ignore , specScanRecord is null", debugEnabled);
                return;
            }
            if (verboseEnabled) {
                Logger2.assertLog(specScanRecord.toString());
            }
            // Only the manufacturer-specific data under the configured manufacturerId is compared;
            // an advertisement with no such entry is skipped.
            byte[] manufacturerSpecificData = specScanRecord.getManufacturerSpecificData(getDfuConfig().manufacturerId);
            if (manufacturerSpecificData == null) {
                Logger2.verboseIf("no match manufacture data found", debugEnabled);
                return;
            }
            if (debugEnabled) {
                Logger2.assertLog("manufacturerSpecificData=" + HexUtils.toHex(manufacturerSpecificData));
            }
            // When icType is above 3, the raw bytes are compared to deviceMac byte for byte.
            // Otherwise the bytes are first converted to an address string and compared with
            // String.equals, which is case-sensitive.
            if (getOtaDeviceInfo().icType > 3) {
                if (verboseEnabled) {
                    Logger2.assertLog("deviceMac= " + HexUtils.toHex(getOtaDeviceInfo().deviceMac));
                }
                deviceMatch = Arrays.equals(manufacturerSpecificData, getOtaDeviceInfo().deviceMac);
            } else {
                String fromBytes = DeviceAddress.fromBytes(manufacturerSpecificData, false);
                if (verboseEnabled) {
                    Logger2.assertLog("manufacturerAddr= " + DeviceAddress.formatAddress(fromBytes) + ", mDeviceAddress= " + DeviceAddress.formatAddress(this.deviceAddress));
                }
                deviceMatch = fromBytes.equals(this.deviceAddress);
            }
        } else if (this.processState == 515) {
            // A null deviceAddress never matches, so a scan in state 515 without a target address
            // runs until its timeout.
            deviceMatch = this.deviceAddress != null && this.deviceAddress.equals(device.getAddress());
        } else {
            DiagnosisUtils.appendLog(new StringBuilder("ignore process state: "), this.processState);
            return;
        }

        if (!deviceMatch) {
            return;
        }

        this.deviceName = result.name;
        // The OTA address is taken from the scan result rather than from deviceAddress, because in
        // state 519 the device is matched by its advertised data and may advertise under a
        // different address.
        this.otaDeviceAddress = device.getAddress();
        if (debugEnabled) {
            Logger2.verbose("find target device: name=" + this.deviceName + " address=" + this.otaDeviceAddress);
        }

        // The scan is stopped before the waiter is woken, so scanAndWait and scanForDevice never
        // stop it a second time after a successful match.
        stopScan();
        synchronized (this.scanLock) {
            // The flag is set inside the lock so that a waiter that checks deviceFound before
            // calling wait cannot miss this notify.
            this.deviceFound = true;
            this.scanLock.notifyAll();
        }
    }

    /**
     * The scanner is reused when it exists; only its settings are replaced, so the same callback
     * handler keeps receiving results.
     */
    @Override
    public final boolean startLeScan(ScanSettings2 scanSettings) {
        if (verboseEnabled) {
            Logger2.assertLog("start le scan");
        }
        this.scanning = true;
        if (this.scanner == null) {
            if (this.scanCallback == null) {
                this.scanCallback = new BleScanCallbackHandler(this, 0);
            }
            this.scanner = new LeScanner(this.context, scanSettings, this.scanCallback);
        } else {
            this.scanner.settings = scanSettings;
        }
        return this.scanner.startScan();
    }

    /**
     * Keeps the scanner object so that startLeScan can restart it; returns true when no scanner
     * exists, since there is nothing to stop.
     */
    public final boolean stopScan() {
        this.scanning = false;
        if (this.scanner != null) {
            return this.scanner.stopScan();
        }
        return true;
    }

    /**
     * Unlike stopScan, this calls close on the scanner, yet keeps the reference, so a later
     * startLeScan will reuse the closed scanner.
     */
    @Override
    public final void stopLeScan() {
        this.scanning = false;
        if (this.scanner != null) {
            this.scanner.close();
        }
    }

    // ===== Connection =====

    /** Disconnect and close the GATT connection. */
    public final void terminateConnection(int state) {
        // The one-second pause runs before the disconnect and happens even when gatt is null.
        ProfileConnection.sleep(1000L);
        Logger2.verboseIf(String.format("terminateConnection, error = 0x%04X", Integer.valueOf(state)), debugEnabled);
        if (this.gatt != null) {
            disconnectGatt(this.gatt);
            BluetoothGatt mBluetoothGatt = this.gatt;
            // Refresh the device cache when configured or when the device is not bonded
            if (getDfuConfig().hasFlag(ReportParams.FLAG_REFRESH_CACHE) || mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                GattCompat.refreshDeviceCache(mBluetoothGatt);
            }
            closeGatt(this.gatt);
        }
    }

    /** Find OTA service and cache its characteristics. */
    public boolean findOtaCharacteristics(BluetoothGatt gatt) {
        // The method returns false only when the OTA service itself is missing. Missing
        // characteristics are only logged and left null, and checkOtaCharacteristics reports them
        // later as 263.
        this.otaService = gatt.getService(this.otaServiceUuid);
        if (this.otaService == null) {
            Logger2.info("OTA_SERVICE not found: " + this.otaServiceUuid.toString());
            return false;
        }

        UUID enterOtaUuid = OtaServiceUuids.ENTER_OTA_MODE_UUID;
        this.otaControlCharacteristic = this.otaService.getCharacteristic(enterOtaUuid);
        if (this.otaControlCharacteristic == null) {
            Logger2.verboseIf("OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC not found: " + enterOtaUuid, debugEnabled);
        } else {
            // OTA control uses WRITE_NO_RESPONSE
            this.otaControlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        UUID macUuid = OtaServiceUuids.MAC_ADDR_UUID;
        this.otaMacAddrCharacteristic = this.otaService.getCharacteristic(macUuid);
        if (this.otaMacAddrCharacteristic == null) {
            Logger2.verboseIf("OTA_MAC_ADDR_CHARACTERISTIC_UUID not found:" + macUuid, debugEnabled);
        }

        UUID deviceInfoUuid = OtaServiceUuids.DEVICE_INFO_UUID;
        this.otaDeviceInfoCharacteristic = this.otaService.getCharacteristic(deviceInfoUuid);
        if (this.otaDeviceInfoCharacteristic == null) {
            Logger2.verboseIf("OTA_DEVICE_INFO_CHARACTERISTIC_UUID not found:" + deviceInfoUuid, debugEnabled);
        }

        return true;
    }

    // ===== Notification handling =====

    /** Stores the connection parameters response when it is the pending command. */
    public final void onConnectionParamsNotification(ResponseFrame responseFrame) {
        // The response is accepted only while sendControlCommand is waiting on opcode 7
        // (updateConnectionParams). Setting connParamsUpdated together with notificationResponse
        // is what readNotificationResponse checks after its wait.
        synchronized (this.responseLock) {
            if (this.pendingOpcode == 7) {
                this.notificationResponse = responseFrame;
                this.connParamsUpdated = true;
                this.responseLock.notifyAll();
            } else {
                Logger2.assertLogIf("ignore connection parameters notification", verboseEnabled);
            }
        }
    }

    /** Handles a notification response frame; implemented by subclasses. */
    public abstract void handleNotification(ResponseFrame responseFrame);

    // ===== Service discovery =====

    /** startServiceDiscovery: discover BLE services. */
    public final boolean startServiceDiscovery() {
        // A null gatt or a refused discoverServices call sets errorState 258 and calls
        // notifyGattError. An abort only sets 4128 and returns without notifying.
        if (this.gatt == null) {
            Logger2.info("mBluetoothGatt == null");
            errorState = 258;
            notifyGattError();
            return false;
        }
        if (aborted) {
            Logger2.info("task already aborted, ignore");
            errorState = 4128;
            return false;
        }
        if (verboseEnabled) {
            Logger2.verbose("Attempting to start service discovery...");
        }
        // discoverServices only starts discovery. A true result means the request was accepted,
        // not that the services are already known.
        boolean discoverResult = this.gatt.discoverServices();
        if (!discoverResult) {
            if (verboseEnabled) {
                Logger2.info("discoverServices failed");
            }
            errorState = 258;
            notifyGattError();
            return discoverResult;
        }
        return discoverResult;
    }

    // ===== MTU =====

    /** setPacketSize: allocate DFU buffer based on MTU. */
    public final void setPacketSize(int mtu) {
        // Three bytes are taken off the MTU for the ATT header. For example, an MTU of 256 gives a
        // 253-byte limit, which allocateBuffer combines with sizeMode and maxPacketSize.
        PacketSizeConfig packetInfo = getDfuConfig().packetSizeConfig;
        transferBuffer = DeviceUtils.allocateBuffer(packetInfo.sizeMode, mtu - 3, packetInfo.maxPacketSize);
    }

    /** Enables notifications on the DFU control point by writing its CCCD. */
    public final void enableNotifications() throws DfuError {
        // The precondition is that dfuControlCharacteristic is non-null. If the characteristic
        // lacks the notify property, the method only logs and returns without throwing.
        BluetoothGatt gatt = this.gatt;
        BluetoothGattCharacteristic character = this.dfuControlCharacteristic;
        int properties = character.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            Logger2.info("check properties failed: " + properties);
        } else {
            if (debugEnabled) {
                Logger2.assertLog("setCharacteristicNotification() - uuid: " + character.getUuid() + " enabled: true");
            } else {
                Logger2.assertLog("setCharacteristicNotification() enabled: true");
            }
            boolean cccdEnabled = true;
            if (!gatt.setCharacteristicNotification(character, true)) {
                errorState = 266;
                throw new DfuError("setCharacteristicNotification failed", errorState, 0);
            }
            BluetoothGattDescriptor descriptor = character.getDescriptor(OtaServiceUuids.CCCD_UUID);
            if (descriptor == null) {
                errorState = 266;
                throw new DfuError("no descriptor exist", errorState, 0);
            }
            // The CCCD counts as already enabled only when it is exactly two bytes with a positive
            // first byte and a zero second byte. For example, {0x01,0x00} counts as enabled, while
            // a null, one-byte or {0x00,0x00} value leads to a new write.
            if (descriptor.getValue() == null || descriptor.getValue().length != 2 || descriptor.getValue()[0] <= 0
                    || descriptor.getValue()[1] != 0) {
                cccdEnabled = false;
            }
            Logger2.assertLogIf("current cccd state: " + cccdEnabled, debugEnabled);
            if (cccdEnabled) {
                Logger2.info("cccd already enabled");
            } else {
                // errorState and descriptorWritten are reset before the write, so that an old
                // error or an earlier descriptor callback is not taken as the answer to this
                // write.
                errorState = 0;
                this.descriptorWritten = false;
                if (!GattCompat.writeDescriptor(gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    errorState = 266;
                    throw new DfuError("writeDescriptor failed", errorState, 0);
                }
                synchronized (this.responseLock) {
                    // The flags are checked again inside the lock, so the wait is skipped when the
                    // callback came before this thread took the lock.
                    if (errorState == 0 && !this.descriptorWritten) {
                        try {
                            if (verboseEnabled) {
                                Logger2.assertLog("wait writeDescriptor for 15000ms");
                            }
                            this.responseLock.wait(15000L);
                        } catch (InterruptedException e) {
                            Logger2.verboseIf("wait writeDescriptor interrupted: " + e.toString(), debugEnabled);
                        }
                    }
                }
                // A timeout and an interrupted wait end the same way: descriptorWritten is still
                // false, so the code becomes 266 and the error is thrown.
                if (errorState == 0 && !this.descriptorWritten) {
                    Logger2.info("Enabling ".concat(" notifications failed"));
                    errorState = 266;
                }
                if (errorState != 0) {
                    throw new DfuError("Unable to set notifications state", errorState, 0);
                }
                if (debugEnabled) {
                    Logger2.assertLog("enable".concat(" notifications success"));
                }
            }
        }
    }

    // ===== Pre-OTA flow: enter OTA mode =====

    public final boolean enterOtaMode() throws DfuError {
        // When no OTA control characteristic was found, the method returns false before reporting
        // state 518 or closing the connection.
        if (aborted) {
            throw new DfuError("user aborted", 4128, 0);
        }
        if (this.otaControlCharacteristic == null) {
            return false;
        }
        notifyProcessStateChanged(518);
        Logger2.verboseIf("<< enable device to enter OTA mode", debugEnabled);
        boolean enterResult;
        try {
            // A failed write throws 267. Any other DfuError, such as 261 when no write callback
            // arrives, is counted as success here, so enterResult becomes true and errorState is
            // cleared.
            enterResult = writeCharacteristic(this.otaControlCharacteristic, OtaServiceUuids.ENTER_OTA_MODE_VALUE, false);
        } catch (com.realsil.sdk.dfu.DfuException e) {
            boolean result = e.getErrorCode() != 267;
            Logger2.verbose("<< enter ota mode failed, ignore it: ".concat(e.getMessage()));
            errorState = 0;
            enterResult = result;
        }
        ProfileConnection.sleep(1000L);
        // The method waits for the link to drop only when entering OTA mode succeeded and the
        // config asks for it. The gatt is closed in every case, so the caller must reconnect
        // afterwards.
        if (enterResult && getDfuConfig().waitDisconnectAfterEnterOta) {
            waitUntilDisconnected();
        }
        closeGatt(this.gatt);

        return enterResult;
    }

    // ===== Pre-OTA flow: connect and prepare =====

    public final boolean prepareConnection() throws DfuError {
        // Returns false when the link is not connected; once past that check it returns true, even
        // if an abort is noticed after the MTU step.
        if (aborted) {
            notifyError(4128, true);
            return false;
        }
        if (!isConnected()) {
            return false;
        }
        notifyProcessStateChanged(521);
        Logger2.verboseIf(String.format("mOtaWorkMode=0x%04X, ICType=%02X", Integer.valueOf(otaWorkMode), Integer.valueOf(getOtaDeviceInfo().icType)), verboseEnabled);
        if (verboseEnabled) {
            Logger2.assertLog(getProgressInfo().toString());
        }
        // Notifications are enabled before the MTU request; an exception from enableNotifications
        // ends the method before the MTU or PHY steps.
        enableNotifications();
        if (getDfuConfig().transport != BluetoothDevice.TRANSPORT_BREDR) {
            BluetoothGatt gatt = this.gatt;
            errorState = 0;
            this.mtuChanged = false;
            if (debugEnabled) {
                Logger2.verbose("requestMtu: 256");
            }
            // A 256-byte MTU is requested on every transport except BR/EDR. A refused request or a
            // missing callback is only logged, so the transfer continues with whatever MTU is in
            // effect.
            if (!gatt.requestMtu(256)) {
                Logger2.info("requestMtu failed");
            } else {
                try {
                    synchronized (this.responseLock) {
                        if (!this.mtuChanged && errorState == 0) {
                            this.responseLock.wait(15000L);
                        }
                    }
                } catch (InterruptedException e) {
                    Logger2.infoIf("requestMtu: Sleeping interrupted, e = " + e, debugEnabled);
                }
                if (!this.mtuChanged && errorState == 0 && verboseEnabled) {
                    Logger2.verbose("requestMtu No CallBack");
                }
            }
        }
        if (aborted) {
            Logger2.info("task already aborted, ignore");
        } else {
            int phy = getDfuConfig().phy;
            if (phy == 0) {
                Logger2.assertLogIf("no need to set phy", verboseEnabled);
            } else if (Build.VERSION.SDK_INT < 26) {
                Logger2.assertLogIf("PHY not supported", verboseEnabled);
            } else if (this.gatt == null) {
                Logger2.info("mBluetoothGatt == null");
            } else {
                Logger2.assertLogIf("setPreferredPhy:" + phy, debugEnabled);
                // PHY mapping: 1 gives LE 2M, 2 gives coded S2, 3 gives coded S8, and any other
                // non-zero value falls back to LE 2M.
                if (phy != 1) {
                    if (phy != 2) {
                        if (phy != 3) {
                            CompatUtils.preferLe2MPhy(this.gatt);
                        } else {
                            CompatUtils.preferCodedPhyS8(this.gatt);
                        }
                    } else {
                        CompatUtils.preferCodedPhyS2(this.gatt);
                    }
                } else {
                    CompatUtils.preferLe2MPhy(this.gatt);
                }
            }
        }
        return true;
    }

    // ===== Connect / reconnect =====

    /** Connects to the device; on failure scans for it by address and tries once more. */
    public final void connectAndScan(String address) throws DfuError {
        // The first connection attempt does not scan. Only a non-abort failure triggers a
        // 31-second scan filtered on the address, and then exactly one more connectDevice call.
        if (aborted) {
            throw new DfuError("user aborted", 4128, 0);
        }
        notifyProcessStateChanged(516);
        int error = connectDevice(address);
        if (error == 0) {
            return;
        } else if (error == 4128) {
            throw new DfuError("aborted, connectRemoteDevice failed", error, 0);
        } else {
            ScanSettings2 scanSettings = new ScanSettings2(17);
            scanSettings.scanPeriod = 31000L;
            ArrayList filters = new ArrayList<>();
            ScanFilterBuilder builder = new ScanFilterBuilder();
            if (address == null) {
                builder.deviceAddress = address;
            } else {
                builder.setDeviceAddress(null, address, 0);
            }
            filters.add(builder.build());
            scanSettings.scanFilters = filters;
            // onScanResult needs the address in state 515 to recognise the device, so it is stored
            // in the settings as well as in the filter.
            scanSettings.address = address;
            scanAndWait(scanSettings);
            if (aborted) {
                throw new DfuError("user aborted", 4128, 0);
            }
            int retryResult = connectDevice(address);
            if (retryResult != 0) {
                if (retryResult == 4128) {
                    throw new DfuError("aborted, connectRemoteDevice failed", retryResult, 0);
                } else {
                    throw new DfuError("connectRemoteDevice failed", retryResult, 0);
                }
            }
        }
    }

    /** Scans with the given filters until the device of scanSettings.address is found. */
    public final void scanAndWait(ScanSettings2 scanSettings) throws DfuError {
        // The scan runs for up to scanPeriod milliseconds. On timeout the scan is stopped here and
        // 265 is thrown, an interrupted wait gives 259, and a match leaves errorState at 0.
        notifyProcessStateChanged(515);
        errorState = 0;
        this.deviceFound = false;
        startLeScan(scanSettings);
        try {
            synchronized (this.scanLock) {
                if (errorState == 0 && !this.deviceFound) {
                    this.scanLock.wait(scanSettings.scanPeriod);
                }
            }
        } catch (InterruptedException e) {
            errorState = 259;
        }
        if (errorState == 0 && !this.deviceFound) {
            stopScan();
            errorState = 265;
        }
        if (errorState != 0) {
            throw new DfuError("Error while scan remote device", errorState, 0);
        }
    }

    /** Connect to the OTA remote device. */
    public final void connectOtaRemoteDevice(String address) throws DfuError {
        // Unlike connectAndScan, a failure here is not followed by a scan; any non-zero result is
        // thrown, with 4128 kept separate for aborts.
        if (aborted) {
            throw new DfuError("user aborted", 4128, 0);
        }
        notifyProcessStateChanged(520);
        int result = connectDevice(address);
        if (result != 0) {
            if (result == 4128) {
                throw new DfuError("aborted, connectRemoteDevice failed", result, 0);
            } else {
                throw new DfuError("connectOtaRemoteDevice failed", result, 0);
            }
        }
    }

    /** Scan for the device with specific manufacturer data. */
    public final void scanForDevice() throws DfuError {
        // The filter expects the target to advertise its identity as manufacturer data under the
        // configured manufacturerId: deviceMac when icType is above 3, otherwise the bytes of
        // deviceAddress.
        ScanSettings2 scanSettings = new ScanSettings2(17);
        scanSettings.scanPeriod = 31000L;
        ArrayList arrayList = new ArrayList<>();
        ScanFilterBuilder builder = new ScanFilterBuilder();
        boolean newVersion = getOtaDeviceInfo().icType > 3;
        if (!newVersion) {
            int otaVid = getDfuConfig().manufacturerId;
            String mDeviceAddress = deviceAddress;
            final byte[] loadImageData = new byte[6];
            // Parse the "XX:XX:XX:XX:XX:XX" address into bytes, last octet first
            if (mDeviceAddress != null) {
                loadImageData[5] = (byte) ((Character.digit(mDeviceAddress.charAt(15), 16) * 16) + Character.digit(mDeviceAddress.charAt(16), 16));
                loadImageData[4] = (byte) ((Character.digit(mDeviceAddress.charAt(12), 16) * 16) + Character.digit(mDeviceAddress.charAt(13), 16));
                loadImageData[3] = (byte) ((Character.digit(mDeviceAddress.charAt(9), 16) * 16) + Character.digit(mDeviceAddress.charAt(10), 16));
                loadImageData[2] = (byte) ((Character.digit(mDeviceAddress.charAt(6), 16) * 16) + Character.digit(mDeviceAddress.charAt(7), 16));
                loadImageData[1] = (byte) ((Character.digit(mDeviceAddress.charAt(3), 16) * 16) + Character.digit(mDeviceAddress.charAt(4), 16));
                loadImageData[0] = (byte) ((Character.digit(mDeviceAddress.charAt(0), 16) * 16) + Character.digit(mDeviceAddress.charAt(1), 16));
            } else {
                loadImageData[0] = 0;
                loadImageData[1] = 0;
                loadImageData[2] = 0;
                loadImageData[3] = 0;
                loadImageData[4] = 0;
                loadImageData[5] = 0;
            }
            builder.setManufacturerData(otaVid, loadImageData);
            arrayList.add(builder.build());
        } else {
            builder.setManufacturerData(getDfuConfig().manufacturerId, getOtaDeviceInfo().deviceMac);
            arrayList.add(builder.build());
        }
        scanSettings.scanFilters = arrayList;
        // The abort check runs after the filter is built but before state 519 is reported, so an
        // aborted task never starts this scan.
        if (aborted) {
            throw new DfuError("user aborted", 4128, 0);
        }
        notifyProcessStateChanged(519);
        errorState = 0;
        this.deviceFound = false;
        startLeScan(scanSettings);
        try {
            synchronized (this.scanLock) {
                if (errorState == 0 && !this.deviceFound) {
                    // The wait uses a fixed 31 s rather than scanSettings.scanPeriod, although
                    // both are 31000 here.
                    this.scanLock.wait(31000L);
                }
            }
        } catch (InterruptedException e) {
            Logger2.info("scanLeDevice interrupted, e = " + e.toString());
            errorState = 259;
        }
        if (errorState == 0 && !this.deviceFound) {
            Logger2.info("didn't find the special device");
            errorState = 265;
        }
        if (errorState != 0) {
            throw new DfuError("Error while scan remote ota device", errorState, 0);
        }
    }

    /** Connects to the device, retrying up to the configured number of times; returns 0 or an error code. */
    public final int connectDevice(String address) {
        // The do-while loop always makes at least one attempt. For example, retryConnectTimes of 3
        // allows three attempts, and a value of 0 or less still gives one.
        int transport = getDfuConfig().transport;
        int tryLimit = getDfuConfig().retryConnectTimes;
        int tryConnectTime = 0;
        int connectResult;
        do {
            if (aborted) {
                return 4128;
            }
            BluetoothDevice device = getRemoteDevice(address);
            // A device that cannot be obtained counts as 264 and goes through the same disconnect,
            // close and retry path as a failed connection.
            connectResult = 264;
            if (device != null) {
                setConnectionState(256);
                errorState = 0;
                connectedCallbackCome = false;
                if (debugEnabled) {
                    Logger2.assertLog("Connecting to device:" + DeviceAddress.formatAddress(address) + ", isConnectedCallbackCome=" + connectedCallbackCome);
                }
                BluetoothService manager = this.connectionManager;
                BaseProcessor callback = this.gattCallback;
                // Under the manager's lock, any registration of gattCallback already held for this
                // address is removed before connect is given the same callback again.
                synchronized (manager) {
                    HashMap callbackMap = manager.callbackMap;
                    List callbacks;
                    if (callbackMap != null) {
                        callbacks = (List) callbackMap.get(address);
                    } else {
                        callbacks = null;
                    }
                    if (callbacks != null && callbacks.contains(callback)) {
                        callbacks.remove(callback);
                        if (manager.debugEnabled) {
                            Logger2.assertLog("remove callback for " + DeviceAddress.formatAddress(address));
                        }
                        manager.callbackMap.put(address, callbacks);
                    }
                }
                BluetoothService connectManager = this.connectionManager;
                BaseProcessor connectCallback = this.gattCallback;
                boolean connectStarted = Build.VERSION.SDK_INT >= 26
                        ? connectManager.connect(address, transport, connectCallback)
                        : connectManager.connect(address, transport, connectCallback);
                // gatt is replaced on every attempt, even when connect did not start, so the
                // disconnect and close below act on this attempt's object.
                BluetoothGatt connectedGatt = this.gatt = this.connectionManager.getBluetoothGatt(address);
                if (connectStarted) {
                    synchronized (connectionLock) {
                        if (verboseEnabled) {
                            Logger2.assertLog(String.format("isConnectedCallbackCome=%b, mErrorState=0x%04X", Boolean.valueOf(connectedCallbackCome),
                                    Integer.valueOf(errorState)));
                        }
                        // The wait is skipped when the connected callback already arrived or an
                        // error was already recorded, so a fast callback does not cost the full
                        // connectTimeout.
                        if (!connectedCallbackCome && errorState == 0) {
                            if (debugEnabled) {
                                Logger2.verbose("wait for connect gatt for " + getDfuConfig().connectTimeout + "");
                            }
                            try {
                                connectionLock.wait(getDfuConfig().connectTimeout);
                            } catch (InterruptedException e) {
                                // handled by the callback check below
                            }
                        }
                    }
                }
                // A callback that came but left no gatt, or left connectionState other than 515,
                // gives 264; no callback at all gives 260. An earlier error code from the callback
                // path is kept as it is.
                if (errorState == 0) {
                    if (!connectedCallbackCome) {
                        Logger2.info("wait connect callback timeout");
                        errorState = 260;
                    } else if (connectedGatt == null || connectionState != 515) {
                        Logger2.info("connect with some error, mConnectionState=" + connectionState);
                        errorState = 264;
                    }
                }
                // finishConnecting runs after every attempt, whatever the result, so the manager's
                // connecting state is always released before a retry.
                this.connectionManager.finishConnecting(address);
                connectResult = errorState;
            }
            if (connectResult == 0) {
                return 0;
            }
            // 133 is GATT_ERROR
            if ((connectResult & ~0x800) != 133) {
                disconnectGatt(this.gatt);
            } else {
                Logger2.infoIf("connect fail with GATT_ERROR, do not need disconnect", verboseEnabled);
            }
            closeGatt(this.gatt);
            // Every failed attempt, including the last one, closes the gatt and then pauses 1.6 s
            // before the loop condition is checked.
            ProfileConnection.sleep(1600L);
            tryConnectTime++;
            Logger2.verboseIf("tryConnectTime=" + tryConnectTime, verboseEnabled);
        } while (tryConnectTime < tryLimit);
        return connectResult;
    }

    /**
     * Returns a code instead of throwing: 262 when the OTA service is missing, 263 when only the
     * enter-OTA characteristic is missing, otherwise 0. The MAC and device-info characteristics
     * are not checked.
     */
    public final int checkOtaCharacteristics() {
        if (this.otaService == null) {
            Logger2.info("OTA SERVICE not found:" + this.otaServiceUuid.toString());
            return 262;
        } else if (this.otaControlCharacteristic == null) {
            Logger2.info("not found OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC : " + OtaServiceUuids.ENTER_OTA_MODE_UUID.toString());
            return 263;
        } else {
            return 0;
        }
    }

    /** Throws if the DFU service or its control point or data characteristic is missing. */
    public final void checkDfuService() throws DfuError {
        // The checks run in a fixed order, so the first missing item decides the code: 262 for the
        // service, 263 for either characteristic.
        if (this.dfuService == null) {
            Logger2.infoIf("DFU_SERVICE not found:" + this.dfuServiceUuid.toString(), debugEnabled);
            throw new DfuError("load dfu service failed", 262, 0);
        }
        if (this.dfuControlCharacteristic == null) {
            Logger2.infoIf("not found DFU_CONTROL_POINT_UUID : " + this.dfuControlUuid.toString(), debugEnabled);
            throw new DfuError("load dfu service failed", 263, 0);
        }
        if (this.dfuDataCharacteristic == null) {
            Logger2.infoIf("not found DFU_DATA_UUID :" + this.dfuDataUuid.toString(), debugEnabled);
            throw new DfuError("load dfu service failed", 263, 0);
        }
    }

    // ===== Image offset =====

    /** Returns true when the device's update offset is unknown (-1) or matches the local offset. */
    public final boolean checkUpdateOffsetAlignment() {
        // Worked cases: an offset of -1 gives true; an offset of 4096 with 4096 bytes sent gives
        // true; an offset of 4096 with 0 bytes sent gives false.
        int offset = imageUpdateOffset;
        boolean aligned;
        if (offset != -1 && offset != getProgressInfo().bytesSent) {
            aligned = false;
        } else {
            aligned = true;
        }
        if (verboseEnabled) {
            int updateOffset = imageUpdateOffset;
            int localOffset = getProgressInfo().bytesSent;
            DiagnosisUtils.appendLog(new StringBuilder("checkUpdateOffsetAlignment(").append(aligned)
                    .append("), imageUpdateOffset=").append(updateOffset).append(", localOffset="), localOffset);
        }
        return aligned;
    }

    /**
     * When breakpoint resume is disabled, any offset the device reported is forced to 0, so the
     * image is sent again from the start; with resume enabled, the offset is left unchanged.
     */
    public final void correctImageUpdateOffsetForBreakResume() {
        if (!getDfuConfig().breakpointResumeEnabled && imageUpdateOffset != 0) {
            imageUpdateOffset = 0;
            Logger2.assertLogIf(String.format(Locale.US, "correctImageUpdateOffsetForBreakResume, imageUpdateOffset=0x%08X(%d)",
                    Integer.valueOf(0), Integer.valueOf(imageUpdateOffset)), debugEnabled);
        }
    }

    // ===== BLE read/write =====

    /** writeCharacteristic: write to a GATT characteristic. */
    public final boolean writeCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value, boolean blockingWait) throws DfuError {
        // A null value is passed on with size -1, which writeWithRetry rejects by returning false.
        // blockingWait becomes the flag that lets the write go ahead even after an abort.
        return writeWithRetry(this.gatt, bluetoothGattCharacteristic, value, value != null ? value.length : -1, blockingWait);
    }

    /** Write with retry loop and a maximum retry limit. */
    public final boolean writeWithRetry(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value, int size, boolean skipBufferWriteCheck) throws DfuError {
        // With skipBufferWriteCheck set, the write proceeds after an abort; without it, an abort
        // throws 4128 before the first write and before each resend.
        boolean writeResult = false;
        if (skipBufferWriteCheck || !aborted) {
            if (bluetoothGattCharacteristic == null) {
                Logger2.info("characteristic == null");
                return false;
            }
            if (value != null && size >= 0) {
                // The previous notification is cleared before sending, so readNotificationResponse
                // can only return a response that arrives after this write.
                this.notificationResponse = null;
                resendRequired = true;
                int retryCount = 0;
                // The loop repeats while resendRequired stays set. Each repeat waits 1 s first,
                // and on the fifth pass (retryCount 4) it stops with 268 instead of waiting for
                // another callback, so at most five writes are sent.
                while (resendRequired) {
                    writeCallbackCome = false;
                    if (retryCount > 0) {
                        if (verboseEnabled) {
                            Logger2.assertLog("re-send command just wait a while");
                        }
                        ProfileConnection.sleep(1000L);
                        if (!skipBufferWriteCheck && aborted) {
                            throw new DfuError("user aborted", 4128, 0);
                        }
                    }

                    // Writes with response wait up to 30 s for their callback; every other write
                    // type waits up to 15 s.
                    long timeout = bluetoothGattCharacteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT ? 30000L : 15000L;
                    if (bluetoothGatt == null) {
                        Logger2.info("gatt == null");
                        writeResult = false;
                    } else {
                        byte[] data = value;
                        // Only the first size bytes are sent. For example, a 20-byte buffer with
                        // size 12 sends a 12-byte copy; a buffer already of that length is sent as
                        // it is.
                        if (value.length > size) {
                            byte[] temp = new byte[size];
                            System.arraycopy(value, 0, temp, 0, size);
                            data = temp;
                        }
                        if (debugEnabled) {
                            Logger2.assertLog(String.format(Locale.US, "[TX] WRITE_TYPE_0x%02X, (%d)%s << (%d)%s", Integer.valueOf(bluetoothGattCharacteristic.getWriteType()), Integer.valueOf(bluetoothGattCharacteristic.getInstanceId()), bluetoothGattCharacteristic.getUuid(), Integer.valueOf(data.length), HexUtils.toHex(data)));
                        }
                        BluetoothService bluetoothService = BluetoothService.instance;
                        // The adapter check and the write run under the BluetoothService monitor,
                        // the same lock that readCharacteristic takes, so reads and writes through
                        // it never run at the same time.
                        synchronized (bluetoothService) {
                            if (bluetoothService.bluetoothAdapter == null) {
                                Logger2.info("BluetoothAdapter not initialized");
                                writeResult = false;
                            } else {
                                writeResult = GattCompat.writeCharacteristic(bluetoothGatt, bluetoothGattCharacteristic, data);
                            }
                        }
                    }
                    // When ignoreWriteResult is set, a refused write is not an error, and the code
                    // still waits for a callback that may never come, which ends in 261.
                    if (!writeResult && !getDfuConfig().gattConfig.ignoreWriteResult) {
                        Logger2.info("writePacket failed");
                        errorState = 267;
                        writeResult = false;
                    } else {
                        synchronized (this.writeLock) {
                            try {
                                // The wait happens only while connectionState is 515. When the
                                // link is in any other state, there is no wait, and the missing
                                // callback becomes 261 at once.
                                if (!writeCallbackCome && connectionState == 515) {
                                    this.writeLock.wait(timeout);
                                }
                            } catch (InterruptedException e) {
                                Logger2.infoIf("mWriteLock Sleeping interrupted,e:" + e, debugEnabled);
                                if (errorState == 0) {
                                    errorState = 259;
                                }
                            }
                        }
                        if (errorState == 0 && !writeCallbackCome) {
                            Logger2.info("send command but no callback");
                            errorState = 261;
                        }
                    }
                    if (errorState == 0 && retryCount > 3) {
                        Logger2.info("send command reach max try time");
                        errorState = 268;
                    } else {
                        retryCount++;
                    }
                    if (errorState != 0) {
                        throw new DfuError("Error while send command", errorState, 0);
                    }
                }
                return writeResult;
            } else {
                Logger2.info("value == null || size < 0");
                return false;
            }
        } else {
            throw new DfuError("user aborted", 4128, 0);
        }
    }

    /** Read a characteristic and return the value. */
    public final byte[] readCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) throws DfuError {
        // A null gatt, a null characteristic or a characteristic without read permission returns
        // null without throwing; only a started or refused read can raise an error.
        boolean readStarted;
        if (aborted) {
            throw new DfuError("user aborted", 4128, 0);
        }
        if (this.gatt == null) {
            Logger2.info("gatt == null");
            return null;
        } else if (bluetoothGattCharacteristic == null) {
            Logger2.info("characteristic == null");
            return null;
        } else if ((bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            Logger2.info("characteristic not support PROPERTY_READ");
            return null;
        } else {
            Logger2.assertLogIf("readCharacteristic:(handler=" + bluetoothGattCharacteristic.getInstanceId() + ") " + bluetoothGattCharacteristic.getUuid().toString(), debugEnabled);
            errorState = 0;
            // readValue and readCallbackCome are cleared before the request, so a value from an
            // earlier read is never returned.
            readValue = null;
            readCallbackCome = false;
            BluetoothService bluetoothService = BluetoothService.instance;
            BluetoothGatt gatt = this.gatt;
            synchronized (bluetoothService) {
                if (bluetoothService.bluetoothAdapter == null) {
                    Logger2.info("BluetoothAdapter not initialized");
                    readStarted = false;
                } else {
                    readStarted = gatt.readCharacteristic(bluetoothGattCharacteristic);
                }
            }
            // A read that the stack refuses gives 279; a started read with no callback within 15 s
            // gives 261; an interrupted wait gives 259.
            if (readStarted) {
                synchronized (readLock) {
                    try {
                        if (errorState == 0 && !readCallbackCome && connectionState == 515) {
                            readLock.wait(15000L);
                        }
                    } catch (InterruptedException e) {
                        Logger2.info("mCharacteristicReadCalledLock Sleeping interrupted,e:" + e);
                        errorState = 259;
                    }
                }
                if (errorState == 0 && !readCallbackCome) {
                    Logger2.info("read value but no callback");
                    errorState = 261;
                }
            } else {
                Logger2.verboseIf("readCharacteristic failed", debugEnabled);
                errorState = 279;
            }
            if (errorState != 0) {
                throw new DfuError("Error while send command", errorState, 0);
            }
            return readValue;
        }
    }

    // ===== DFU control commands =====

    /** Send image activate and reset. */
    public void sendImageActivate() throws DfuError {
        // The payload is the single opcode byte 0x04 with no image index after it.
        sendActiveImageReset(new byte[]{4});
    }

    /** Sends OPCODE_DFU_ACTIVE_IMAGE_RESET with the given payload, then terminates the connection. */
    public final void sendActiveImageReset(byte[] imageIndex) throws DfuError {
        // When no response or callback comes, the outcome depends on errorOnActiveNoResponse. If
        // it is false, the command counts as success and the connection is closed; if it is true,
        // the write's error code is thrown. An abort always throws 4128.
        notifyProcessStateChanged(524);
        int errorCode = 0;
        boolean result = false;
        try {
            Logger2.assertLogIf("<< OPCODE_DFU_ACTIVE_IMAGE_RESET(0x04)", verboseEnabled);
            result = writeCharacteristic(dfuControlCharacteristic, imageIndex, false);
            errorCode = 0;
        } catch (com.realsil.sdk.dfu.DfuException e) {
            if (e.getErrorCode() == 4128) {
                errorCode = 4128;
            } else if (getDfuConfig().errorOnActiveNoResponse) {
                Logger2.info("active cmd has no response, notify error");
                errorCode = e.getErrorCode();
            } else {
                Logger2.verboseIf("active cmd has no response, ignore", debugEnabled);
                result = true;
                errorCode = 0;
            }
        }
        if (!result) {
            throw new DfuError(errorCode);
        }
        Logger2.verboseIf("image active success", verboseEnabled);
        // On success the connection is torn down first and notifyFinished is called only after
        // that, since terminateConnection blocks for at least one second.
        terminateConnection(errorState);
        notifyFinished(finishState);
    }

    /** Sends the active image reset command with an empty payload. */
    public final void sendImageReset() throws DfuError {
        // An empty array passes the size >= 0 check in writeWithRetry, so a zero-length write is
        // sent to the control point.
        sendActiveImageReset(new byte[]{});
    }

    /** Send OPCODE_DFU_RESET_SYSTEM. Returns true if success. */
    public final boolean resetSystem() {
        // blockingWait is true, so the reset is sent even after an abort. Any DfuError is logged,
        // errorState is cleared, and false is returned instead of an exception.
        try {
            Logger2.assertLogIf("<< OPCODE_DFU_RESET_SYSTEM", verboseEnabled);
            return writeCharacteristic(dfuControlCharacteristic, new byte[]{5}, true);
        } catch (com.realsil.sdk.dfu.DfuException e) {
            Object[] args = {e.getErrorCode()};
            Logger2.infoIf(String.format("Send OPCODE_DFU_RESET_SYSTEM failed, ignore it, error code= 0x%04X", args), verboseEnabled);
            errorState = 0;
            return false;
        }
    }

    /** Reports the image number to the device. */
    public final void reportImageNumber() throws DfuError {
        int opcode;
        int mMode = this.dfuMode;
        final int fwVersion = getOtaDeviceInfo().specVersion;
        final int totalImage = getProgressInfo().maxFileCount;
        int imageNumber = getProgressInfo().currentFileIndex;
        final int imageNumberPlus = imageNumber + 1;
        final int imageSize = getProgressInfo().currentImageSize;

        if (mMode == 16) {
            opcode = 19;
        } else if (mMode == 21 || mMode == 20) {
            opcode = 18;
        } else {
            opcode = 0;
        }

        if (debugEnabled) {
            Logger2.verbose(String.format("ReportImageNumberCmd(0x%02X) {", Byte.valueOf((byte) opcode)) + String.format(Locale.US, "", Integer.valueOf(imageNumberPlus), Integer.valueOf(imageSize), Integer.valueOf(totalImage)) + "}");
        }
        // The write goes through writeCharacteristic, so an abort raises 4128 before anything is
        // sent, and the call blocks until the write callback arrives.
        writeCharacteristic(dfuControlCharacteristic, new byte[]{}, false);
    }

    /** Send connection parameter update. */
    public final void updateConnectionParams() throws DfuError {
        // Each of the four 16-bit values is packed little-endian into two bytes. For example, a
        // minInterval of 0x0018 gives params[0]=0x18 and params[1]=0x00. A null config leaves all
        // eight bytes zero.
        if (aborted) {
            throw new DfuError("user aborted", 4128, 0);
        }
        byte[] params = new byte[8];
        ConnectionParameters paramsResponse = getDfuConfig().connectionParameters;
        if (paramsResponse != null) {
            params[0] = (byte) (paramsResponse.minInterval & 255);
            params[1] = (byte) ((paramsResponse.minInterval >> 8) & 255);
            params[2] = (byte) (paramsResponse.maxInterval & 255);
            params[3] = (byte) ((paramsResponse.maxInterval >> 8) & 255);
            params[4] = (byte) (paramsResponse.latency & 255);
            params[5] = (byte) ((paramsResponse.latency >> 8) & 255);
            params[6] = (byte) (paramsResponse.supervisionTimeout & 255);
            params[7] = (byte) ((paramsResponse.supervisionTimeout >> 8) & 255);
        }
        byte opcode = (byte) 7;

        String header = String.format("", Byte.valueOf(opcode));
        String paramsText = "\n\tparams=" + HexUtils.toHex(params);
        Logger2.assertLogIf(header + paramsText + "\n}", verboseEnabled);

        try {
            // The frame is opcode 7 followed by the 8 parameter bytes, 9 bytes in all. Sending it
            // with opcode 7 pending is what lets onConnectionParamsNotification accept the reply.
            byte[] bytes = new byte[9];
            bytes[0] = (byte) 7;
            System.arraycopy(params, 0, bytes, 1, 8);
            sendControlCommand((byte) 7, bytes);
        } catch (com.realsil.sdk.dfu.DfuException e) {
            Logger2.info("ignore connection parameters update exception: ".concat(e.getMessage()));
            errorState = 0;
        }
    }

    /** Send a DFU control command with response. */
    public final ResponseFrame sendControlCommand(byte opcode, byte[] otaCmdIndex) throws DfuError {
        // The wait uses the configured notificationTimeout; the opcode is recorded only for
        // matching the response and is not added to the payload.
        return sendControlCommandWithResponse2(opcode, otaCmdIndex, getDfuConfig().notificationTimeout);
    }

    /** Send control command with specified timeout. */
    public final ResponseFrame sendControlCommandWithResponse2(byte opcode, byte[] cmd, long timeout) throws DfuError {
        Logger2.assertLogIf(String.format("<< sendControlCommandWithResponse(0x%02X)", Byte.valueOf(opcode)), verboseEnabled);
        // pendingOpcode is set before the write, so a notification that arrives while the write is
        // still in progress can already be matched.
        this.pendingOpcode = opcode;
        writeCharacteristic(this.dfuControlCharacteristic, cmd, false);
        ResponseFrame notificationResponse = readNotificationResponse(timeout);
        this.pendingOpcode = -1;
        return notificationResponse;
    }

    /** Logs the offset parameters and writes an empty command to the control point. */
    public final void sendOffsetParams(int offset, int size) throws DfuError {
        // The control point write sends an empty payload and, like other writes, raises 4128 if
        // the task was aborted.
        int specVersion = getOtaDeviceInfo().specVersion;
        OffsetParams offsetParams = new OffsetParams();
        offsetParams.offset = offset;
        offsetParams.size = size;
        if (verboseEnabled) {
            Logger2.assertLog(offsetParams.toString());
        }
        BluetoothGattCharacteristic controlCharacteristic = this.dfuControlCharacteristic;
        writeCharacteristic(controlCharacteristic, new byte[]{}, false);
    }

    // ===== Response handling =====

    /** Read notification response with timeout. */
    public final ResponseFrame readNotificationResponse(long timeout) throws DfuError {
        // If the response is already stored, or the link is not in state 515, there is no wait and
        // whatever notificationResponse holds is returned, which may be null. validateFirmware and
        // readImageInfo treat null as status 2.
        errorState = 0;
        this.connParamsUpdated = true;
        try {
            synchronized (this.responseLock) {
                if (errorState == 0 && this.notificationResponse == null && connectionState == 515) {
                    this.connParamsUpdated = false;
                    this.responseLock.wait(timeout);
                }
                // connParamsUpdated stays false only when the wait ran to its timeout without a
                // response being stored, which gives 767; an interrupted wait gives 259.
                if (errorState == 0 && !this.connParamsUpdated) {
                    Logger2.infoIf(String.format("wait notification timeout(%d)", Long.valueOf(timeout)), verboseEnabled);
                    errorState = 767;
                }
            }
        } catch (InterruptedException e) {
            Logger2.infoIf("readNotificationResponse interrupted, " + e.toString(), verboseEnabled);
            errorState = 259;
        }
        if (errorState != 0) {
            throw new DfuError("Unable to receive notification", errorState, 0);
        }
        return this.notificationResponse;
    }

    /** Read a response with the default timeout. */
    public final ResponseFrame readDefaultResponse() throws DfuError {
        // Same as readNotificationResponse with the configured notificationTimeout; unlike
        // sendControlCommand, it sends nothing and sets no pending opcode.
        return readNotificationResponse(getDfuConfig().notificationTimeout);
    }

    /** Queries the target image info and stores the update offset and size. */
    public void readImageInfo(int targetImageId) throws DfuError {
        // The request is {6, id low byte, id high byte}. For example, target image 0x2791 sends
        // {0x06,0x91,0x27}.
        if (aborted) {
            throw new DfuError("user aborted", 4128, 0);
        }
        ResponseFrame readNotificationResponse = sendControlCommand((byte) 6, new byte[]{6, (byte) targetImageId, (byte) (targetImageId >> 8)});
        int length;
        ImageInfo imageInfo;

        // Layout is little-endian with the status in byte 0. A 7-byte reply holds a 16-bit image
        // id at byte 1 and a 32-bit offset at byte 3; an 11-byte reply holds a 32-bit id at 1, an
        // offset at 5 and a 16-bit size at 9. Any other length keeps the status but zeroes the
        // other fields.
        if (readNotificationResponse != null && (length = readNotificationResponse.length) != 0) {
            ByteBuffer buffer = ByteBuffer.wrap(readNotificationResponse.data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte status = buffer.get();
            int imageId;
            int offset;
            int size;
            if (length == 7) {
                imageId = buffer.getShort(1) & 0xffff;
                offset = buffer.getInt(3);
                size = 0;
            } else if (length == 11) {
                imageId = buffer.getInt(1);
                offset = buffer.getInt(5);
                size = buffer.getShort(9) & 0xffff;
            } else {
                offset = 0;
                size = 0;
                imageId = 0;
            }
            imageInfo = new ImageInfo(status, imageId, offset, size);
        } else {
            imageInfo = new ImageInfo((byte) 2, 0, 0, 0);
        }

        byte resultStatus = imageInfo.status;
        // Status 1 is the only success. Any other status is thrown with 0x200 set, so status 2
        // (also used for a missing response) becomes error 0x202 = 514.
        if (resultStatus != 1) {
            String errorMessage = String.format("0x%02X, Get target image info failed", Byte.valueOf(resultStatus));
            Logger2.info(errorMessage);
            throw new DfuError(errorMessage, resultStatus | 0x200, 0);
        }
        Logger2.assertLogIf(imageInfo.toString(), verboseEnabled);
        // The offset stored here is what checkUpdateOffsetAlignment and
        // correctImageUpdateOffsetForBreakResume compare and adjust afterwards.
        imageUpdateOffset = imageInfo.offset;
        imageUpdateSize = imageInfo.size;
    }

    /**
     * Only skipValidation is read here; it changes how writePacketAndCount reports progress.
     */
    @Override
    public void loadConfig() {
        this.skipValidation = getDfuConfig().skipValidation;
    }

    /** Validate firmware through DFU protocol. */
    public final void validateFirmware(int sizeForValidity) throws DfuError {
        // The ImageInfo fields are reused as carriers: imageId holds protocolType, offset holds
        // specVersion, size holds sizeForValidity and status is 0, and toBytes turns them into the
        // command sent.
        int mappedPid = getOtaDeviceInfo().protocolType;
        int realIcType = getOtaDeviceInfo().specVersion;
        ImageInfo imageInfo = new ImageInfo(0);
        imageInfo.imageId = mappedPid;
        imageInfo.offset = realIcType;
        imageInfo.size = sizeForValidity;
        imageInfo.status = 0;

        if (debugEnabled) {
            Logger2.verbose(imageInfo.toString());
        }
        writeCharacteristic(this.dfuControlCharacteristic, imageInfo.toBytes(), false);

        // No response (the link dropped before it came) counts as status 2, as in readImageInfo.
        ResponseFrame response = readNotificationResponse(DeviceUtils.calcTimeout(getProgressInfo().imageTotalSize));
        // Only the first data byte is read as the status, so a response with an empty data array
        // would fail here; success again needs status 1, and failures are thrown as status |
        // 0x200.
        byte rspStatus = response != null ? response.data[0] : 2;
        if (rspStatus != 1) {
            Logger2.info(String.format("0x%02X, Validate FW failed", Byte.valueOf(rspStatus)));
            throw new DfuError("Validate FW failed", rspStatus | 0x200, 0);
        }
        if (verboseEnabled) {
            Logger2.verbose("Validate FW success");
        }
    }

    // ===== GATT operations + cleanup =====

    /** Disconnect GATT. */
    public final void disconnectGatt(BluetoothGatt gatt) {
        // States 0 and 1280 count as already disconnected, so calling this after closeGatt does
        // nothing.
        int curState = connectionState;
        if (curState == 0 || curState == 1280) {
            if (debugEnabled) {
                Logger2.verbose("already disconnect");
                return;
            }
            return;
        }
        if (gatt != null) {
            // State 1024 is set before disconnect is called, and waitUntilDisconnected then
            // blocks, so the caller resumes only after the link is down.
            setConnectionState(1024);
            if (debugEnabled) {
                Logger2.assertLog("disconnect()");
            }
            gatt.disconnect();
            waitUntilDisconnected();
        } else {
            if (debugEnabled) {
                Logger2.assertLog("gatt == null");
            }
            setConnectionState(0);
        }
    }

    /** Close GATT connection. */
    public final void closeGatt(BluetoothGatt gatt) {
        // The manager is asked to close the link when it exists; the gatt is closed directly only
        // when there is no manager and FLAG_CLOSE_CLIENT is set.
        if (gatt != null) {
            BluetoothDevice bluetoothDevice = gatt.getDevice();
            boolean closeClient = getDfuConfig().hasFlag(ReportParams.FLAG_CLOSE_CLIENT);
            if (debugEnabled) {
                Logger2.assertLog("close gatt connection: " + DeviceAddress.formatAddress(bluetoothDevice.getAddress()) + ", closeClient=" + closeClient);
            }
            BluetoothService manager = this.connectionManager;
            if (manager != null) {
                manager.close(bluetoothDevice.getAddress(), closeClient);
            } else if (closeClient) {
                gatt.close();
            }
        }
        // State 1280 is set even when gatt is null, so disconnectGatt afterwards always sees the
        // link as closed.
        setConnectionState(1280);
    }

    /** Writes a packet and, unless skipped, counts the written bytes towards progress. */
    public final void writePacketAndCount(BluetoothGatt gatt, BluetoothGattCharacteristic mTransferOpcode, byte[] mTransferParamsData, int mTransferParamsLen) throws DfuError {
        // The write uses skipBufferWriteCheck false, so an abort stops the transfer with 4128
        // before the packet is counted.
        writeWithRetry(gatt, mTransferOpcode, mTransferParamsData, mTransferParamsLen, false);
        if (!this.skipValidation) {
            // Progress counts only the bytes actually sent. For example, a 20-byte buffer with a
            // length of 12 adds 12 to bytesSent before listeners are notified.
            if (mTransferParamsData.length > mTransferParamsLen) {
                byte[] writeData = new byte[mTransferParamsLen];
                System.arraycopy(mTransferParamsData, 0, writeData, 0, mTransferParamsLen);
                mTransferParamsData = writeData;
            }
            getProgressInfo().addBytesSent(mTransferParamsData.length);
            notifyProgressChanged();
        }
    }

    // ===== Helpers =====

    /** Checks whether the next image would overflow the temp buffer. */
    public final boolean temBufferIsFull(FirmwareImage firmwareImage, int bfSize, int size) {
        // A tempBufferCheck of 0 turns the check off. Otherwise the buffer counts as full when the
        // next bin does not fit: for example, a next bin of 4000 bytes with 2000 used and a
        // 5000-byte buffer gives 6000 > 5000, so the method returns true.
        if (firmwareImage.tempBufferCheck == 0) {
            Logger2.assertLogIf(String.format(Locale.US, "ignore temp buffer check (0x%04X)", Integer.valueOf(firmwareImage.imageId)), verboseEnabled);
            return false;
        }
        Logger2.assertLogIf(StringHelper.buildWithInts("nextBinSize=", firmwareImage.getNextBinSize(), ", used=", bfSize, ", bufferSize=").append(size).toString(), verboseEnabled);
        return firmwareImage.getNextBinSize() + bfSize > size;
    }
}
