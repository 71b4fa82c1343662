package app.peripheral.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.bluetooth3.A2dpHelper;
import app.bluetooth3.BluetoothConnectionListener;
import app.bluetooth3.BluetoothDeviceListener;
import app.bluetooth3.HfpProfileManager;
import app.receiver.BroadcastDispatcher;
import bluetooth.BleVciHelper;
import bluetooth.dfu.ProfileStateCallback;
import com.peldatix.BluetoothConnectTask;
import com.realsil.sdk.core.bluetooth.connection.BluetoothEventHandler;
import connect.ConnectParams;
import connection.TransportCallback;
import log.Logger2;
import setup.ConnectConfig;
import spp.SppConnection;
import spp.SppPacket;

/**
 * One registered peripheral: its SPP connection, the callbacks told of its packets and state
 * (0 disconnected, 1 connecting, 2 connected), and the waits of the connect sequence
 * (BluetoothConnectTask, ConnectionTask kind 7).
 */
public final class BleConnection {
    public final Context context;
    public final String address;
    public final ConnectConfig config;

    /**
     * Every wait of the connect sequence (bond, SDP, A2DP, HFP) is on this monitor; the bond, UUID
     * and profile broadcasts wake it.
     */
    public final Object lock = new Object();
    public final Object bondLock = lock;
    public final Object sdpLock = lock;
    public final Object a2dpLock = lock;
    public final Object hfpLock = lock;
    public final Object callbackLock = new Object();

    public final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
    public final TransportCallback connectionCallback;
    public final BluetoothDeviceListener a2dpCallback;
    public final BluetoothConnectionListener hfpCallback;
    public final BroadcastDispatcher receiver;
    public final ThreadPoolExecutor executor;
    public final ThreadPoolExecutor syncExecutor;

    public SppConnection sppConnection;
    public volatile int state;
    public String targetAddress;
    public boolean autoConnectOnPair;
    public boolean hfpConnected;
    private Handler handler;

    public BleConnection(Context context, String address, ConnectConfig config) {
        this.context = context;
        this.address = address;
        this.config = config;
        connectionCallback = new CallbackRelay(this);
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        syncExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

        receiver = new BroadcastDispatcher(this, 8);
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_UUID));

        a2dpCallback = new ProfileStateCallback(this, 1);
        A2dpHelper.init(context);
        A2dpHelper.instance.addCallback(a2dpCallback);
        hfpCallback = new BluetoothEventHandler(this, 2);
        HfpProfileManager.init(context);
        HfpProfileManager.instance.addCallback(hfpCallback);
    }

    public static boolean isBonded(BluetoothDevice device) {
        return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public int getChannelType() {
        return config == null ? 1 : config.channelType;
    }

    /**
     * True for a device other than this peripheral.
     */
    public boolean isInactiveDevice(BluetoothDevice device) {
        return device == null || address == null || !address.equals(device.getAddress());
    }

    public static void setHfpState(BleConnection connection, boolean connected) {
        connection.hfpConnected = connected;
        synchronized (connection.lock) {
            connection.lock.notifyAll();
        }
    }

    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public void registerCallback(Callback callback) {
        synchronized (callbackLock) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void unregisterCallback(Callback callback) {
        synchronized (callbackLock) {
            callbacks.remove(callback);
        }
    }

    /**
     * Records the state and tells the callbacks; reaching 2 or 0 also reports connected or not.
     */
    public void setConnectionState(int newState) {
        state = newState;
        synchronized (callbackLock) {
            for (Callback callback : callbacks) {
                callback.onStateChanged(this, newState);
                if (newState == 2) {
                    callback.onConnected(this, true);
                } else if (newState == 0) {
                    callback.onConnected(this, false);
                }
            }
        }
    }

    /**
     * 1 when the SPP link to this address is already up, 0 when a connect sequence was started,
     * -1 for an address the adapter cannot reach.
     */
    public int connect(ConnectParams params) {
        if (sppConnection != null && sppConnection.isConnected()
                && sppConnection.channel().isConnected(params.address)) {
            return 1;
        }
        BluetoothDevice device = BleVciHelper.getRemoteDevice(params.address);
        if (device == null || BluetoothAdapter.getDefaultAdapter() == null) {
            Logger2.info("invalid address: " + params.address);
            return -1;
        }
        executor.execute(new BluetoothConnectTask(this, device, params, 1));
        return 0;
    }

    /**
     * Queues the packet; its status is 0 when it was queued on a connected link.
     */
    public SppPacket send(SppPacket packet) {
        if (sppConnection == null) {
            packet.status = 1;
            return packet;
        }
        return sppConnection.send(packet);
    }

    public void disconnect() {
        SppConnection connection = sppConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
