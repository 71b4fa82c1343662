package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.download2.NetworkStateListener;

import com.draronex.settings.StateTracker;
import com.peldatix.DiagnosticApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.bluetooth.BluetoothAdapter;

import com.draronex.appcore.AppCore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

import app.AppStatics;

/** The connectivity receiver that the application registers: the network state the app's workers wait for. */
@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    private final List<String> heard = new ArrayList<>();

    private void network(int type, boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
                : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffPausesDetectionAndABluetoothStateChangeReachesTheUi() throws Exception {
        AppStatics.reset();
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        AppCore core = AppStatics.diagnosisCore(app, new ArrayList<>());
        List<String> events = new CopyOnWriteArrayList<>();
        core.eventBridge.applicationPlugin.eventCallbackContext = new CallbackContext("events", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                events.add(result.getStrMessage());
            }
        };
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(core.vciDetector.paused.get());
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(core.vciDetector.paused.get());

            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 200 && events.isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertTrue(String.valueOf(events), !events.isEmpty() && events.get(0).contains("EVENT_CHANNEL_PROTOCOL"));
        } finally {
            core.stopServices();
            AppStatics.reset();
        }
    }

    @Test
    public void theWifiLockTakenAtScreenOffIsReleasedWhenTheServicesStop() {
        AppStatics.reset();
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        AppCore core = AppStatics.diagnosisCore(app, new ArrayList<>());
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            android.net.wifi.WifiManager.WifiLock lock = core.screenWatcher.wifiLock;
            assertTrue(lock.isHeld());
            core.stopServices();
            assertFalse(lock.isHeld());
        } finally {
            core.stopServices();
            AppStatics.reset();
        }
    }

    @Test
    public void connectivityBroadcastsSetTheNetworkStateAndTellTheListeners() {
        StateTracker tracker = ((DiagnosticApplication) RuntimeEnvironment.getApplication()).settings;
        tracker.addListener(new NetworkStateListener() {
            @Override
            public void onNetworkAvailable() {
                heard.add("up");
            }

            @Override
            public void onNetworkUnavailable() {
                heard.add("down");
            }
        });
        network(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(tracker.state.networkAvailable);
        // the same network again: nothing new
        network(ConnectivityManager.TYPE_WIFI, true);
        // another network: down, then up
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(tracker.state.networkAvailable);
        // the network is lost
        network(ConnectivityManager.TYPE_MOBILE, false);
        assertFalse(tracker.state.networkAvailable);
        assertEquals(List.of("up", "down", "up", "down"), heard);
    }
}
