package wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.AppCore;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
