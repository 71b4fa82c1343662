package wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.AppCore;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.DiagnosticEventBridge;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import app.AppStatics;

/** The web UI's Wi-Fi actions under Robolectric's Wi-Fi shadow: connect to a network, switch Wi-Fi on and off. */
@RunWith(RobolectricTestRunner.class)
public class WifiActionsTest {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private DiagnosticApplicationPlugin plugin;
    private WifiManager wifi;

    @Before
    public void setUp() {
        AppStatics.reset();
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        DiagnosticApplicationPlugin.applicationContext = new AppCore(app.settings);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        plugin = new DiagnosticApplicationPlugin();
        plugin.eventCallbackContext = new CallbackContext("events", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                events.add(result.getStrMessage());
            }
        };
    }

    @After
    public void tearDown() {
        plugin.wifiWorker.stop();
        DiagnosticApplicationPlugin.applicationContext = null;
        AppStatics.reset();
    }

    @Test
    public void connectWifiAddsTheSecuredNetworkAndTellsTheUi() throws Exception {
        DiagnosticApplicationPlugin.runConnectWifi(plugin, new JSONArray("[\"Workshop\",\"secret12\"]"));

        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"Workshop\"", networks.get(0).SSID);
        assertEquals("\"secret12\"", networks.get(0).preSharedKey);
        JSONObject event = JSON.parseObject(events.get(0));
        assertEquals("WIFI_CONNECT_STATE", event.getString("code"));
        assertEquals("Workshop", event.getJSONObject("data").getString("ssid"));
        assertTrue(event.getJSONObject("data").getBooleanValue("state"));

        // an open network is added without a key
        DiagnosticApplicationPlugin.runConnectWifi(plugin, new JSONArray("[\"Open\"]"));
        WifiConfiguration open = wifi.getConfiguredNetworks().get(1);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void setWifiStateSwitchesWifiAndReportsTheNewState() throws Exception {
        DiagnosticApplicationPlugin.runSetWifiState(plugin, new JSONArray("[false]"));
        assertFalse(wifi.isWifiEnabled());
        assertEquals(WifiManager.WIFI_STATE_DISABLED, JSON.parseObject(events.get(0)).getIntValue("data"));

        DiagnosticApplicationPlugin.runSetWifiState(plugin, new JSONArray("[true]"));
        assertTrue(wifi.isWifiEnabled());
        assertEquals(WifiManager.WIFI_STATE_ENABLED, JSON.parseObject(events.get(1)).getIntValue("data"));
    }

    @Test
    public void openWifiSystemSendsEachScanToTheUiUntilClosed() throws Exception {
        plugin.iApplicationContextCallback = new DiagnosticEventBridge(plugin, null, DiagnosticApplicationPlugin.applicationContext);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Workshop\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int workshopId = wifi.addNetwork(saved);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Guest", "00:11:22:33:44:55", "[ESS]", -45, 2412),
                ShadowScanResult.newInstance("Workshop", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -65, 2437)));

        DiagnosticApplicationPlugin.runOpenWifiSystem(plugin);
        shadowOf(Looper.getMainLooper()).idle();                        // the scan's broadcast reaches the receiver
        shadowOf(plugin.wifiWorker.thread.getLooper()).idle();          // the worker's handler sends the list

        JSONObject event = JSON.parseObject(events.get(events.size() - 1));
        assertEquals("WIFI_SCAN_RESULT", event.getString("code"));
        com.alibaba.fastjson.JSONArray list = event.getJSONArray("data");
        JSONObject guest = list.getJSONObject(0);
        assertEquals("Guest", guest.getString("ssid"));
        assertFalse(guest.getBooleanValue("security"));
        assertEquals(-1, guest.getIntValue("networkId"));               // not saved
        assertEquals(3, guest.getIntValue("signalLevel"));
        JSONObject workshop = list.getJSONObject(1);
        assertEquals("Workshop", workshop.getString("ssid"));           // the saved network, unquoted
        assertEquals(workshopId, workshop.getIntValue("networkId"));
        assertTrue(workshop.getBooleanValue("security"));
        assertFalse(workshop.getBooleanValue("connected"));
        assertEquals(-65, workshop.getIntValue("rssi"));
        assertEquals(2, workshop.getIntValue("signalLevel"));

        // once closed, a scan no longer reaches the UI
        DiagnosticApplicationPlugin.invokeCloseWifiSystem(plugin);
        int sent = events.size();
        wifi.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, events.size());
    }

    @Test
    public void aScanOfTheConnectedOpenNetworkGivesItsAddressAndNoSecurity() throws Exception {
        plugin.iApplicationContextCallback = new DiagnosticEventBridge(plugin, null, DiagnosticApplicationPlugin.applicationContext);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Guest\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(saved);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("Guest");
        shadowOf(connection).setInetAddress(InetAddress.getByName("192.168.1.200"));
        shadowOf(wifi).setConnectionInfo(connection);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Guest", "00:11:22:33:44:55", "[ESS]", -45, 2412)));

        DiagnosticApplicationPlugin.runOpenWifiSystem(plugin);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(plugin.wifiWorker.thread.getLooper()).idle();

        JSONObject guest = JSON.parseObject(events.get(events.size() - 1)).getJSONArray("data").getJSONObject(0);
        assertTrue(guest.getBooleanValue("connected"));
        assertEquals("192.168.1.200", guest.getString("ip"));
        assertFalse(guest.getBooleanValue("security"));
    }
}
