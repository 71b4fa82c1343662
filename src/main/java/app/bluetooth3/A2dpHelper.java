package app.bluetooth3;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

import app.receiver.BroadcastDispatcher;
import log.Logger2;

/**
 * Holds the A2DP, A2DP sink and headset profile proxies and hands the profile broadcasts
 * (BroadcastDispatcher kind 11) to the registered callbacks. Profile numbers are
 * BluetoothProfile's: 1 headset, 2 A2DP, 11 A2DP sink.
 */
public final class A2dpHelper {
    public static A2dpHelper instance;

    public final Context context;
    public final BluetoothAdapter adapter;
    public final CopyOnWriteArrayList<BluetoothDeviceListener> callbacks = new CopyOnWriteArrayList<>();
    public boolean logging;
    public BluetoothA2dp a2dp;
    public BluetoothA2dpSink a2dpSink;
    public BluetoothHeadset headset;
    public final BroadcastDispatcher receiver;

    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Logger2.assertLogIf("profile proxy connected: " + profile, logging);
            if (profile == BluetoothProfile.A2DP) {
                a2dp = (BluetoothA2dp) proxy;
            } else if (profile == BluetoothProfile.A2DP_SINK) {
                a2dpSink = (BluetoothA2dpSink) proxy;
            } else if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Logger2.assertLogIf("profile proxy disconnected: " + profile, logging);
            if (profile == BluetoothProfile.A2DP) {
                a2dp = null;
            } else if (profile == BluetoothProfile.A2DP_SINK) {
                a2dpSink = null;
            } else if (profile == BluetoothProfile.HEADSET) {
                headset = null;
            }
        }
    };

    private A2dpHelper(Context context) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        receiver = new BroadcastDispatcher(this, 11);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
        filter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
        filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        context.registerReceiver(receiver, filter);
        bindProfile(BluetoothProfile.A2DP);
        bindProfile(BluetoothProfile.HEADSET);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new A2dpHelper(app != null ? app : context);
        }
    }

    public void addCallback(BluetoothDeviceListener callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Asks the adapter for the proxy of a profile; it arrives in onServiceConnected.
     */
    public boolean bindProfile(int profile) {
        if (adapter == null) {
            return false;
        }
        return adapter.getProfileProxy(context, serviceListener, profile);
    }

    public BluetoothDevice getDevice(String address) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    /**
     * The connection state of the device on the profile (0 disconnected, 1 connecting, 2
     * connected); 0 while the proxy is not bound.
     */
    public int getConnectionState(int profile, String address) {
        BluetoothDevice device = getDevice(address);
        if (device == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        BluetoothProfile proxy;
        if (profile == BluetoothProfile.A2DP) {
            proxy = a2dp;
        } else if (profile == BluetoothProfile.HEADSET) {
            proxy = headset;
        } else if (profile == BluetoothProfile.A2DP_SINK) {
            proxy = a2dpSink;
        } else {
            proxy = null;
        }
        if (proxy == null) {
            bindProfile(profile);
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        return proxy.getConnectionState(device);
    }

    public boolean connectA2dp(String address) {
        BluetoothDevice device = getDevice(address);
        if (device == null) {
            return false;
        }
        if (a2dp == null) {
            bindProfile(BluetoothProfile.A2DP);
            return false;
        }
        return a2dp.connect(device);
    }

    /**
     * Connects this side as the A2DP sink of the device (the device is the audio source).
     */
    public boolean connectA2dpSource(String address) {
        BluetoothDevice device = getDevice(address);
        if (device == null) {
            return false;
        }
        if (a2dpSink == null) {
            bindProfile(BluetoothProfile.A2DP_SINK);
            return false;
        }
        return a2dpSink.connect(device);
    }
}
