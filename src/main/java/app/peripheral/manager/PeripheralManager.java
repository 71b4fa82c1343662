/*
 * Keeps one process-wide registry of peripheral connections keyed by device address.
 * registerPeripheral either reuses an existing connection whose channel type is 1 and adds the
 * caller's callback to it, or tears down whatever is registered under that address and builds a
 * fresh BleConnection from the shared default config. Each connection created here gets the
 * caller's callback and the shared SimpleCallback. The most recently registered or reused
 * connection becomes currentPeripheral.
 */
package app.peripheral.manager;

import android.content.Context;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import spp.SppConnection;
import log.Logger2;
import app.bluetooth3.A2dpHelper;
import app.bluetooth3.HfpProfileManager;
import setup.ConnectConfig;
import stream.DataChannel;
import util.DeviceAddress;

/**
 * PeripheralManager: 管理外设，是一个单例类
 */

public final class PeripheralManager {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    public volatile static PeripheralManager instance;

    /**
     * Built lazily on the first registerPeripheral call and then shared by every connection
     * created afterwards.
     */
    public static ConnectConfig defaultConfig;
    /**
     * Maps address strings to BleConnection objects; ConcurrentHashMap rejects null keys, so a
     * null address makes registerPeripheral throw NullPointerException.
     */
    public final ConcurrentHashMap peripherals = new ConcurrentHashMap();
    /**
     * Attached to each connection this class creates and detached again when that connection is
     * torn down.
     */
    public final SimpleCallback callbacks = new SimpleCallback();

    public BleConnection currentPeripheral;

    public static synchronized PeripheralManager getInstance() {

        if (null == instance) {
            synchronized (PeripheralManager.class) {
                if (null == instance) {
                    instance = new PeripheralManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns the connection for ad and registers callback on it; a null callback is only logged.
     */
    public final BleConnection registerPeripheral(Context context, String ad, Callback callback) {

        if (null == defaultConfig) {
            defaultConfig = new ConfigBuilder().createConfig();
        }

        ConnectConfig config = defaultConfig;

        BleConnection found = (BleConnection) peripherals.get(ad);
        // Only channel type 1 allows reuse; any other type is logged as a conflict and falls
        // through to teardown and re-creation.
        if (null != found) {
            if (found.getChannelType() == 1) {
                Locale locale = Locale.US;
                Logger2.assertLog("peripheral(" + 1 + "):"
                        + DeviceAddress.formatAddress(ad)
                        + " already registered");
                if (null == callback) {
                    Logger2.info("callback should not be null");
                } else {
                    found = (BleConnection) peripherals.get(ad);
                    if (null != found) {
                        found.registerCallback(callback);
                    }
                }

                found = (BleConnection) peripherals.get(ad);
                if (null != found) {
                    locale = Locale.US;
                    Logger2.assertLog("change peripheral to(" + found.getChannelType() + ")"
                            + DeviceAddress.formatAddress(ad) + " ");
                    currentPeripheral = found;
                }
                return currentPeripheral;
            } else {
                Locale locale = Locale.US;
                Logger2.info("channelType(" + 1 + ") conflict with exist peripheral("
                        + found.getChannelType() + "):" + DeviceAddress.formatAddress(ad));
            }
        }

        // Teardown releases resources in this order: the shared callback, the link, the executor,
        // the SPP listeners and data channel, the profile callbacks, then the broadcast receiver.
        found = (BleConnection) peripherals.get(ad);
        if (null != found) {
            // unregister callback
            found.unregisterCallback(callbacks);

            Logger2.assertLogIf(
                    "destroy peripheral("
                            + DeviceAddress.formatAddress(found.address)
                            + ")..."
                    , true);
            found.disconnect();

            if (null != found.executor) {
                found.executor.shutdown();
            }

            if (null != found.sppConnection) {
                if (SppConnection.logEnabled) {
                    Logger2.assertLog("destroy transport layer");
                }
                synchronized (found.sppConnection.listeners) {
                    CopyOnWriteArrayList listeners = found.sppConnection.listeners;
                    if (null != listeners) {
                        listeners.clear();
                    }
                }
                found.sppConnection.disconnect();
                DataChannel transport1 = found.sppConnection.dataChannel;
                if (null != transport1) {
                    transport1.release();
                    found.sppConnection.dataChannel = null;
                }

                found.sppConnection = null;
            }

            A2dpHelper a2dpHelper = A2dpHelper.instance;
            if (null != a2dpHelper) {
                CopyOnWriteArrayList a2dpCallbacks = a2dpHelper.callbacks;
                if (null != a2dpCallbacks) {
                    a2dpCallbacks.remove(found.a2dpCallback);
                }
            }

            HfpProfileManager hfpManager = HfpProfileManager.instance;
            if (null != hfpManager) {
                CopyOnWriteArrayList hfpCallbacks = hfpManager.callbacks;
                if (null != hfpCallbacks) {
                    hfpCallbacks.remove(found.hfpCallback);
                }
            }

            // unregisterReceiver throws when the receiver is not registered; the exception is only
            // logged, so removal and re-creation still happen.
            try {
                found.context.unregisterReceiver(found.receiver);
            } catch (Exception e) {
                Logger2.info(e.getMessage());
            }
        }
        peripherals.remove(ad);


        Locale locale = Locale.US;
        Logger2.assertLog("register new peripheral(" + 1 + "):" + DeviceAddress.formatAddress(ad) + " ");
        // raise new Peripheral
        BleConnection created = new BleConnection(context, ad, config);
        // register peripheral
        peripherals.put(ad, created);
        currentPeripheral = created;

        // With a null callback, the new connection gets only the shared SimpleCallback.
        if (null == callback){
            Logger2.info("callback should not be null");
        }
        else {
            found = (BleConnection) peripherals.get(ad);
            if (null != found) {
                found.registerCallback(callback);
            }
        }

        // register callback
        created.registerCallback(callbacks);

        return created;
    }

}
