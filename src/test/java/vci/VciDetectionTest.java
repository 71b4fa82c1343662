package vci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.settings.SettingsStore;
import com.peldatix.DiagnosticApplication;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.SocketComm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.comm.ErrorCode;
import app.comm.channel.LegacyVciDetector;
import app.comm.channel.SocketManagerHolder;
import app.comm.channel.TcpChannel;
import app.comm.channel.UsbDeviceManager;
import app.comm.channel.VciChannel;
import app.comm.channel.VciManager;
import stubs.vci.VciStandIn;
import vci.detect.ErrorListener;
import app.AppStatics;

/**
 * Detection and connection of the VCI as a diagnosis asks for it (DiagnosticRunner.buildVciIfNecessary): the tty
 * channel's custom port is the loopback VCI stand-in, reached by the native engine through SocketComm/TcpChannel.
 */
@RunWith(RobolectricTestRunner.class)
public class VciDetectionTest {

    private VciStandIn vci;
    private SettingsStore store;
    private LegacyVciDetector detector;
    private DiagnosticRunner runner;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        vci = new VciStandIn().start();
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        store = SettingsStore.getInstance(app);
        store.getModelProfile().setCustomSerialPort(vci.address());
        store.getModelProfile().setBleVCI(false);          // profile values the cloud's model profile brings
        store.getModelProfile().setDownloadVciModel(false);
        assertTrue(SettingsStore.save());                     // the channel reloads the stored profile
        AppCore core = new AppCore(app.settings);
        detector = new LegacyVciDetector("VCIDetector");
        detector.settings = store;
        core.vciDetector = detector;
        detector.start();
        VciManager.instance = null;
        runner = new DiagnosticRunner(core, core);
    }

    @After
    public void tearDown() {
        detector.stop();
        MyExport.closeComm(1);
        store.getModelProfile().setCustomSerialPort(null);
        VciManager.instance = null;
        vci.stop();
        AppStatics.reset();
    }

    @Test
    public void theTtyVciIsDetectedConnectedAndItsSerialKept() {
        vci.serial = "9860001234";
        vci.version = 0x0203;
        vci.voltage = 1234;

        assertEquals(ErrorCode.ERROR_NONE, runner.buildVciIfNecessary(null));

        VciManager manager = runner.vciManager;
        assertSame(manager, runner.diagnosisState.vciManager);
        assertEquals("9860001234", manager.serialNumber);
        assertEquals(162, manager.lastMode);
        VciChannel channel = (VciChannel) manager.currentDevice;
        assertTrue(channel.running.get());
        assertEquals(vci.address(), channel.name);
        assertTrue(vci.requests.containsAll(Arrays.asList("SERIAL", "TYPE", "MODEL", "BOOT", "VERSION")));
        // the VCI's type and version are kept in the "Version" preferences
        Context prefs = (Context) SettingsDispatcher.getInstance().context;
        assertEquals("A2", prefs.getSharedPreferences("Version", 0).getString("vciType", null));
        assertEquals(0x0203, prefs.getSharedPreferences("Version", 0).getInt("vciVersion", -1));
        // detection stays paused while connected; the link is open for the engine's reads
        assertTrue(detector.paused.get());
        assertEquals(Short.valueOf((short) 1234), MyExport.readVehicleVoltage().second);

        // a second start keeps the connected channel and probes it again
        runner.buildVciIfNecessary(null);
        assertSame(channel, manager.currentDevice);
    }

    @Test
    public void aLinkToAnotherPortOfTheSameHostReachesThatVci() throws Exception {
        VciStandIn other = new VciStandIn().start();
        SocketComm.close();
        ErrorListener listener = SocketManagerHolder.manager.listener;
        SocketManagerHolder.manager.listener = (code, error) -> { };
        TcpChannel link = new TcpChannel();
        try {
            assertTrue(link.open(vci.address()));
            assertTrue(link.open(other.address()));
            assertTrue(link.write("SERIAL\n".getBytes(StandardCharsets.US_ASCII)));
            for (int i = 0; i < 100 && !other.requests.contains("SERIAL"); i++) {
                Thread.sleep(20);
            }
            assertEquals(Arrays.asList("SERIAL"), other.requests);
            assertTrue(vci.requests.isEmpty());
        } finally {
            link.close();
            SocketManagerHolder.manager.listener = listener;
            other.stop();
        }
    }

    @Test
    public void aVciThatGivesNoSerialOrNoLinkIsNotTaken() {
        UsbDeviceManager.init(RuntimeEnvironment.getApplication());   // no USB VCI either
        vci.serial = null;   // initBox gets no VciSN: ERR
        runner.buildVciIfNecessary(null);
        assertNull(runner.vciManager.currentDevice);
        assertNull(runner.diagnosisState.vciManager);
        assertTrue(detector.getActiveChannels().isEmpty());
        assertFalse(detector.paused.get());   // detection goes on

        vci.stop();          // nothing listens at the port any more
        vci.serial = "9860001234";
        detector.serialVci = null;
        assertNull(detector.detectTtyOnce());
        assertTrue(detector.getActiveChannels().isEmpty());
    }
}
