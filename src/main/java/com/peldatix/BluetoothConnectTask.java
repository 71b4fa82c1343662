/*
 * Runs one of two jobs on a worker thread, chosen by index, and reads the three untyped fields by
 * casting them to whatever that job needs. Index 0 passes a profile string and a Cordova
 * CallbackContext to DiagnosticApplicationPlugin.invokeSetApplicationProfile. Any other index runs
 * a Bluetooth connect sequence on a BleConnection: it may start bonding and wait on bondLock, then
 * queues a ConnectionTask on syncExecutor and may run an SDP fetch that waits on sdpLock. It then
 * creates the shared SppConnection if none exists, restarts its ack and rx threads, picks a
 * service UUID and connects. Progress is reported through setConnectionState: 1 while connecting,
 * 0 on failure, and 2 when the device is still unbonded and unbonded use is not allowed.
 */
package com.peldatix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CallbackContext;

import util.DeviceAddress;
import connect.ConnectParams;
import endpoint.DeviceEndpoint;
import log.Logger2;
import app.peripheral.manager.BleConnection;
import spp.AckThread;
import spp.ChannelConfig;
import spp.ChannelSettings;
import spp.RxThread;
import spp.SppConnection;
import uuidutil.UuidUtil;
import app.comm.channel.ConnectionTask;
import app.worker.MessageQueueThread;

/**
 * The fields have no fixed types; the run switch casts thisRef, param1 and param2 to what the
 * chosen index needs, so a wrong pairing fails with ClassCastException at run time.
 */
public final class BluetoothConnectTask implements Runnable {
    public final int index;
    public final Object thisRef;
    public final Object param1;
    public final Object param2;

    /**
     * The index comes last in the argument list but picks how the other three arguments are read.
     */
    public BluetoothConnectTask(Object thisRef, Object first, Object second, int procIndex) {
        this.index = procIndex;
        this.thisRef = thisRef;
        this.param1 = first;
        this.param2 = second;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                DiagnosticApplicationPlugin.invokeSetApplicationProfile((DiagnosticApplicationPlugin) this.thisRef,
                        (String) this.param1, (CallbackContext) this.param2);
                return;

            default:
                // For any index other than 0, thisRef must be a BleConnection, param1 a
                // BluetoothDevice and param2 a ConnectParams.
                BluetoothDevice device = (BluetoothDevice) this.param1;
                ConnectParams params = (ConnectParams) this.param2;
                BleConnection connection = (BleConnection) this.thisRef;
                // Bonding is tried only when the device is not yet bonded and the params ask for
                // it; otherwise the sequence goes straight to queuing the ConnectionTask.
                if (!BleConnection.isBonded(device) && params.createBond) {
                    int transport = params.transport;
                    boolean bondStarted;
                    try {
                        Locale locale = Locale.US;
                        Logger2.debug("create bond for " + DeviceAddress.formatAddress(device.getAddress()) + ", transport=" + transport);
                        // createBond(int transport) is a hidden API, so it is called by reflection
                        Method method = device.getClass().getMethod("createBond", int.class);
                        if (method != null) {
                            // A missing method or a failed invoke is caught below, which leaves
                            // bondStarted false.
                            bondStarted = (Boolean) method.invoke(device, transport);
                        } else {
                            bondStarted = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        bondStarted = false;
                    }
                    // A bond that does not start is only logged; the code still waits for a bond
                    // result below.
                    if (!bondStarted) {
                        Logger2.warn("createBond failed, maybe need to confirm pair dialog");
                    }
                    try {
                        Object bondLock = connection.bondLock;
                        // Bond state is checked while holding the lock, so a bond that finished
                        // before this point is not waited for. wait releases the lock and returns
                        // on notify, on interrupt or after 15 s, and the result is not checked
                        // again until the isBonded test further down.
                        synchronized (bondLock) {
                            if (!BleConnection.isBonded(device)) {
                                Logger2.infoIf("wait bond result", true);
                                connection.bondLock.wait(15000L);
                            } else {
                                Logger2.infoIf("device bond success", true);
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger2.logException(e.getMessage());
                    }
                }

                // The task runs on syncExecutor and is not awaited, so the rest of this sequence
                // goes on in parallel with it; with no executor it is skipped after a warning.
                ConnectionTask task = new ConnectionTask(7, connection, device);
                ThreadPoolExecutor syncExecutor = connection.syncExecutor;
                if (syncExecutor == null) {
                    Logger2.warn("syncExecutor == null");
                } else {
                    syncExecutor.execute(task);
                }

                // A bond that still failed after the wait ends the sequence with state 2 unless
                // allowUnbonded is set; nothing further is tried.
                if (!BleConnection.isBonded(device) && !params.allowUnbonded) {
                    connection.setConnectionState(2);
                } else {
                    // SDP is fetched only when the preferred UUID is missing from the device's
                    // cached UUIDs and freshUuid is set. If fetchUuidsWithSdp returns false, the
                    // code does not wait. Otherwise it waits up to 12 s on sdpLock and continues
                    // whether or not the UUIDs arrived.
                    if (UuidUtil.findUuid(device.getUuids(), params.uuid) == null && params.freshUuid) {
                        if (!device.fetchUuidsWithSdp()) {
                            Logger2.error("fetchUuidsWithSdp failed", true);
                        } else {
                            try {
                                Logger2.infoIf("SDP ...", true);
                                Object sdpLock = connection.sdpLock;
                                synchronized (sdpLock) {
                                    connection.sdpLock.wait(12000L);
                                }
                            } catch (InterruptedException e) {
                                Logger2.logException(e.getMessage());
                            }
                        }
                    } else {
                        // This branch only logs why SDP was skipped.
                        Logger2.debug("Utils.checkUuid(device.getUuids(), params.getUuid(), true)="
                                + (UuidUtil.findUuid(device.getUuids(), params.uuid) != null));
                        Logger2.debug("params.isFreshUuid()=" + params.freshUuid);
                    }
                    // State 1 and targetAddress are set whatever the SDP outcome was.
                    connection.setConnectionState(1);
                    connection.targetAddress = params.address;

                    // lazily create the shared SPP connection
                    SppConnection sppConnection;
                    // Locking the connection lets only one caller create the SppConnection. The
                    // callback is registered only when the connection is created, so a later run
                    // reuses the existing connection and its registration.
                    synchronized (connection) {
                        if (connection.sppConnection == null) {
                            Context context = connection.context;
                            new ChannelSettings();
                            ChannelConfig config = new ChannelConfig();
                            config.ackEnabled = true;
                            config.rxEnabled = true;
                            (connection.sppConnection = new SppConnection(context, config)).registerCallback(connection.connectionCallback);
                        }
                        sppConnection = connection.sppConnection;
                    }

                    String address = params.address;
                    boolean connected;
                    // break tryConnect leaves the block with connected false when no remote device
                    // is found or the preferred UUID is required but missing.
                    tryConnect:
                    {
                        if (address != null) {
                            // If the channel already reports this address as connected, it emits
                            // state 2 to the callbacks and counts as success without resetting
                            // anything or restarting threads.
                            if (sppConnection.channel().isConnected(address)) {
                                sppConnection.callbacks.notifyStateChanged(sppConnection.channel(), 2, 0);
                                connected = true;
                            } else {
                                // The error code, state and queue are reset before the workers
                                // restart, so the new threads start from an empty queue.
                                sppConnection.errorCode = 0;
                                sppConnection.connectionState = 1;
                                sppConnection.clearQueue();

                                // restart the ack and rx worker threads
                                MessageQueueThread ackThread = sppConnection.ackThread;
                                // The old threads are only flagged to stop (running false). Nothing
                                // here waits for them to end before the new ones start.
                                if (ackThread != null) {
                                    ackThread.running = false;
                                }
                                if (SppConnection.debugEnabled) {
                                    Logger2.debug("startAckThread.");
                                }
                                // ackPaused is cleared before the new AckThread starts, so the
                                // thread does not begin paused.
                                sppConnection.ackPaused = false;
                                (sppConnection.ackThread = new AckThread(sppConnection, 0)).start();
                                Logger2.infoIf("startRxSchedule.", false);
                                MessageQueueThread rxThread = sppConnection.rxThread;
                                if (rxThread != null) {
                                    rxThread.running = false;
                                }
                                (sppConnection.rxThread = new RxThread(sppConnection)).start();

                                // address is non-null here but may still be empty, and an empty
                                // address leaves remoteDevice null and fails the attempt.
                                boolean empty = TextUtils.isEmpty(address);
                                BluetoothDevice remoteDevice = null;
                                if (!empty) {
                                    BluetoothAdapter adapter = sppConnection.bluetoothAdapter;
                                    if (adapter == null) {
                                        Logger2.infoIf("mBluetoothAdapter == null", SppConnection.printLog);
                                    } else {
                                        try {
                                            // getRemoteDevice throws for a malformed address; the
                                            // exception is logged and remoteDevice stays null.
                                            remoteDevice = adapter.getRemoteDevice(address);
                                        } catch (Exception e) {
                                            Logger2.logException(e.toString());
                                        }
                                    }
                                }
                                if (remoteDevice == null) {
                                    connected = false;
                                    break tryConnect;
                                }
                                // This block only logs the device's UUID list when debugging is on
                                // and does not affect the choice below.
                                if (SppConnection.debugEnabled) {
                                    ParcelUuid[] uuids = remoteDevice.getUuids();
                                    if (uuids != null && uuids.length > 0) {
                                        StringBuilder builder = new StringBuilder("supported features (UUIDs)");
                                        for (ParcelUuid supported : uuids) {
                                            builder.append("\n\t" + supported.toString());
                                        }
                                        Logger2.debug(builder.toString());
                                    }
                                }

                                // Chooses the UUID. A match of params.uuid in the device's cached
                                // list is used as is. Without a match, sppPolicy 1 fails the
                                // attempt; any other policy falls back to WELL_KNOWN_SPP. For
                                // example, with sppPolicy 1 and a device listing only other UUIDs,
                                // connected becomes false and state 0 is set.
                                ParcelUuid[] uuids = remoteDevice.getUuids();
                                UUID preferredUuid = params.uuid;
                                ParcelUuid uuid = UuidUtil.findUuid(uuids, preferredUuid);
                                if (uuid == null) {
                                    if (params.sppPolicy == 1) {
                                        Logger2.infoIf("not find pref spp: " + preferredUuid, SppConnection.printLog);
                                        connected = false;
                                        break tryConnect;
                                    }
                                    uuid = ConnectParams.WELL_KNOWN_SPP;
                                    Logger2.infoIf("use well-known spp: " + uuid.toString(), SppConnection.printLog);
                                } else {
                                    Logger2.infoIf("use pref spp: " + preferredUuid, SppConnection.printLog);
                                }
                                UUID defaultUuid = DeviceEndpoint.defaultUuid;
                                UUID serviceUuid = uuid.getUuid();
                                // If the chosen ParcelUuid yields no UUID,
                                // DeviceEndpoint.defaultUuid is used instead.
                                UUID endpointUuid = serviceUuid != null ? serviceUuid : defaultUuid;
                                DeviceEndpoint target = new DeviceEndpoint(address, endpointUuid);
                                // The result of the attempt is exactly what the channel's connect
                                // returns.
                                connected = sppConnection.channel().connect(target);
                            }
                        } else {
                            Logger2.debug("address can not be null or empty");
                            connected = false;
                        }
                    }
                    // Every failure path in the block above ends here with state 0; on success
                    // this method leaves the state at 1.
                    if (!connected) {
                        Logger2.error("peripheral connect failed", true);
                        connection.setConnectionState(0);
                    }
                }
        }
    }
}
