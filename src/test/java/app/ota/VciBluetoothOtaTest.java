package app.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.ParcelUuid;

import com.draronex.appcore.AppCore;
import com.draronex.settings.SettingsStore;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.comm.channel.LegacyVciDetector;
import app.peripheral.manager.BleConnection;
import app.peripheral.manager.PeripheralManager;
import bluetooth.dfu.BluetoothDfuAdapter;
import stubs.vci.VciStandIn;
import app.AppStatics;

/**
 * The web UI's "upgradeVciBluetoothFirmware": the plugin starts the OTA, the DFU adapter connects to the bonded VCI
 * over SPP (a shadowed RFCOMM socket) and sends the asset image in DFU frames; the VCI stand-in answers.
 */
@RunWith(RobolectricTestRunner.class)
public class VciBluetoothOtaTest {

    private static final String MAC = "00:11:22:33:44:77";
    private static final String SPP = "00001101-0000-1000-8000-00805F9B34FB";

    private final VciStandIn vci = new VciStandIn();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private DiagnosticApplicationPlugin plugin;

    @Before
    public void setUp() {
        AppStatics.reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("VCI-A200");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(SPP)});
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).getModelProfile().setBleVCI(false);
        DiagnosticApplicationPlugin.applicationContext = new AppCore(app.settings);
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
        BleConnection connection = (BleConnection) PeripheralManager.getInstance().peripherals.remove(MAC);
        if (connection != null) {
            connection.disconnect();
        }
        BluetoothDfuAdapter.instance = null;
        DiagnosticApplicationPlugin.applicationContext = null;
        AppStatics.reset();
    }

    @Test
    public void anOlderVciGetsTheImageAndTheUiHearsEachStep() throws Exception {
        vci.otaVersion = 0x00070001L;   // the asset image is 1.0.8 (0x00080001)

        DiagnosticApplicationPlugin.runUpgradeVciBluetoothFirmware(plugin);
        serveOnTheSppSocket(false);
        awaitEvent("\"status\":5");

        assertTrue(events.get(0).contains("EVENT_BLUETOOTH_FIRMWARE_VERSION"));
        assertTrue(events.get(0), events.get(0).contains("\"needUpgrade\":1"));
        assertTrue(events.get(0), events.get(0).contains("\"bluetoothVersion\":\"1.0.7.0\""));
        assertTrue(String.valueOf(events), events.get(1).contains("\"status\":2"));
        byte[] image;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("images/OTA-V1.0.8.bin")) {
            image = in.readAllBytes();
        }
        assertArrayEquals(image, vci.dfuImage);
        assertEquals(0x00080001L, vci.otaVersion);
        assertEquals(Arrays.asList("FRAME 0x060C", "FRAME 0x0610", "FRAME 0x0601", "FRAME 0x0602",
                "FRAME 0x0603", "FRAME 0x0604"), vci.requests);
    }

    @Test
    public void anImageThatArrivesCorruptedIsNotActivated() throws Exception {
        vci.otaVersion = 0x00070001L;

        DiagnosticApplicationPlugin.runUpgradeVciBluetoothFirmware(plugin);
        serveOnTheSppSocket(true);
        awaitEvent("\"status\":1");

        // the VCI refuses the CRC-32 of what it got: the UI hears an error, not success, and nothing is installed
        assertFalse(String.valueOf(events), String.join("", events).contains("\"status\":5"));
        assertTrue(String.valueOf(events), String.join("", events).contains("\"errorCode\":267"));
        assertNull(vci.dfuImage);
        assertFalse(vci.requests.contains("FRAME 0x0604"));
    }

    @Test
    public void aVciOnTheImageVersionIsNotUpgraded() throws Exception {
        vci.otaVersion = 0x00080001L;
        // the app's VCI detection, paused for the OTA
        LegacyVciDetector detector = new LegacyVciDetector("VCIDetector");
        detector.settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        DiagnosticApplicationPlugin.applicationContext.vciDetector = detector;
        detector.start();
        detector.pauseDetect();

        DiagnosticApplicationPlugin.runUpgradeVciBluetoothFirmware(plugin);
        serveOnTheSppSocket(false);
        awaitEvent("EVENT_BLUETOOTH_FIRMWARE_VERSION");

        assertTrue(events.get(0), events.get(0).contains("\"needUpgrade\":0"));
        assertFalse(vci.requests.contains("FRAME 0x0601"));
        // the VCI is released to detection again: it resumes, it does not end
        for (int i = 0; i < 200 && detector.paused.get(); i++) {
            Thread.sleep(10);
        }
        assertTrue(detector.running.get());
        assertFalse(detector.paused.get());
        detector.stop();
    }

    @Test
    public void withoutABondedVciTheUiHearsVersionZero() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());

        DiagnosticApplicationPlugin.runUpgradeVciBluetoothFirmware(plugin);

        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("\"bluetoothVersion\":\"0\""));
        assertTrue(events.get(0), events.get(0).contains("\"needUpgrade\":0"));
        assertNull(BluetoothDfuAdapter.instance);
    }

    /** The stand-in answers on the socket the app opened; corrupt flips one image byte of the first data frame. */
    private void serveOnTheSppSocket(boolean corrupt) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        BluetoothSocket socket = null;
        while (socket == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            BleConnection connection = (BleConnection) PeripheralManager.getInstance().peripherals.get(MAC);
            if (connection != null && connection.sppConnection != null && connection.sppConnection.dataChannel != null) {
                socket = connection.sppConnection.dataChannel.socket;
            }
            Thread.sleep(10);
        }
        assertTrue("no SPP socket opened", socket != null);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        PipedOutputStream toVci = new PipedOutputStream();
        PipedInputStream vciIn = new PipedInputStream(toVci, 8192);
        start(() -> vci.serve(vciIn, shadow.getInputStreamFeeder()));
        start(() -> relay(new DataInputStream(shadow.getOutputStreamSink()), toVci, corrupt));
    }

    private static void relay(DataInputStream in, OutputStream out, boolean corrupt) throws Exception {
        int b;
        while ((b = in.read()) >= 0) {
            byte[] head = new byte[4];
            in.readFully(head);
            int length = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
            byte[] body = new byte[length + 1];
            in.readFully(body);
            int opCode = (body[0] & 0xFF) | (body[1] & 0xFF) << 8;
            if (corrupt && opCode == 0x0602 && length > 6) {
                body[6] ^= 0x55;        // the first image byte after the offset, and the frame's XOR with it
                body[length] ^= 0x55;
                corrupt = false;
            }
            out.write(b);
            out.write(head);
            out.write(body);
            out.flush();
        }
    }

    private interface Io {
        void run() throws Exception;
    }

    private static void start(Io io) {
        Thread t = new Thread(() -> {
            try {
                io.run();
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void awaitEvent(String text) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String event : events) {
                if (event.contains(text)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + text + " in " + events + "; requests " + vci.requests);
    }
}
