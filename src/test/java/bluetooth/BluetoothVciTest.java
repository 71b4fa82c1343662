package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import com.draronex.settings.SettingsStore;
import com.ralmezo.platform.MyExport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.draronex.appcore.AppCore;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import app.bluetooth2.BleClient;
import app.bluetooth2.BleTransport;

import app.bluetooth2.SocketTransport;
import app.comm.channel.BluetoothVciChannel;
import app.comm.channel.LegacyVciDetector;
import app.comm.channel.PortResolver;
import app.comm.channel.VciManager;
import stubs.vci.VciStandIn;
import app.AppStatics;

/** The bonded Bluetooth VCI: found by the detector and connected over SPP (a shadowed RFCOMM socket). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothVciTest {

    private static final String MAC = "00:11:22:33:44:55";

    private final VciStandIn vci = new VciStandIn();
    private BluetoothAdapter adapter;
    private SettingsStore store;
    private LegacyVciDetector detector;

    @Before
    public void setUp() {
        AppStatics.reset();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        store.getModelProfile().setBleVCI(false);
        store.getModelProfile().setCustomSerialPort(null);
        detector = new LegacyVciDetector("VCIDetector");
        detector.settings = store;
        detector.start();
    }

    @After
    public void tearDown() throws Exception {
        detector.stop();
        MyExport.closeComm(0);
        SocketTransport.socket = null;
        AppStatics.reset();
    }

    @Test
    public void theBondedVciIsDetectedAndAnswersOverSpp() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("VCI-A200");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        assertEquals(MAC, PortResolver.findBluetoothMac(store));

        BluetoothVciChannel channel = detector.detectBtOnce();
        assertTrue(channel != null && channel.running.get());
        assertEquals(MAC, channel.name);
        assertTrue(detector.getActiveChannels().contains(channel));

        // the VCI answers on the other end of the RFCOMM socket that the transport opened
        BluetoothSocket socket = SocketTransport.socket;
        ShadowBluetoothSocket shadow = shadowOf(socket);
        Thread peer = new Thread(() -> {
            try {
                vci.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            } catch (Exception ignored) {
            }
        });
        peer.setDaemon(true);
        peer.start();

        vci.serial = "9860000077";
        VciManager manager = new VciManager(RuntimeEnvironment.getApplication());
        // switching to the channel initialises the VCI over the link
        assertTrue(manager.switchDevice(channel, true));
        assertTrue(vci.requests.contains("SERIAL"));
        assertEquals("9860000077", channel.vciSerial);
        assertEquals(162, channel.vciType);
    }

    @Test
    public void bindingByNameBeforeAnyScanKeepsTheDeviceOfThatName() throws Exception {
        BleClient.instance = null;   // no scan has initialised the LE client
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        DiagnosticApplicationPlugin.applicationContext = new AppCore(app.settings);
        List<String> events = new CopyOnWriteArrayList<>();
        DiagnosticApplicationPlugin plugin = new DiagnosticApplicationPlugin();
        plugin.eventCallbackContext = new CallbackContext("events", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                events.add(result.getStrMessage());
            }
        };

        DiagnosticApplicationPlugin.runBindBluetoothDevice(plugin, new JSONArray().put("VCI-A200"));

        // the scan finds a device of another name first (not taken), then the named one
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:88");
        shadowOf(other).setName("VCI-B300");
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("VCI-A200");
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -60, 0));
        assertTrue(events.isEmpty());
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains(MAC));
        assertEquals(MAC, store.getUserProfile().getLastBluetoothDevice().getMac());
    }

    @Test
    public void withoutABondedNamedVciNoChannelIsMade() {
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        assertNull(PortResolver.findBluetoothMac(store));
        assertNull(detector.detectBtOnce());

        // a bonded device that tells no name is not taken either
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(adapter).setBondedDevices(Collections.singleton(unnamed));
        assertNull(detector.detectBtOnce());
        assertTrue(detector.getActiveChannels().isEmpty());
    }

    @Test
    public void aBleWriteWithoutResponseSendsOneChunkPerCompletedWrite() {
        BleTransport transport = new BleTransport();
        BleClient client = BleClient.getInstance();
        client.gatt = ShadowBluetoothGatt.newInstance(adapter.getRemoteDevice(MAC));
        // the shadow answers each write at once; here the test tells the client when a write is done
        shadowOf(client.gatt).setGattCallback(new BluetoothGattCallback() {});
        client.writeChar = new BluetoothGattCharacteristic(client.writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        new BluetoothGattService(client.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(client.writeChar);
        byte[] sends = new byte[45];
        for (int i = 0; i < sends.length; i++) {
            sends[i] = (byte) i;
        }
        assertTrue(transport.verify(sends));
        // 20, 20 and 5 bytes, each sent when the one before has been written
        assertArrayEquals(Arrays.copyOfRange(sends, 0, 20), shadowOf(client.gatt).getLatestWrittenBytes());
        client.gattCallback.onCharacteristicWrite(client.gatt, client.writeChar, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(Arrays.copyOfRange(sends, 20, 40), shadowOf(client.gatt).getLatestWrittenBytes());
        client.gattCallback.onCharacteristicWrite(client.gatt, client.writeChar, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(Arrays.copyOfRange(sends, 40, 45), shadowOf(client.gatt).getLatestWrittenBytes());
    }
}
