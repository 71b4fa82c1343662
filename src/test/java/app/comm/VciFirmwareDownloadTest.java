package app.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draronex.appcore.AppCore;
import com.draronex.settings.SettingsStore;
import com.peldatix.DiagnosticApplication;
import com.ralmezo.platform.MyExport;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.comm.channel.DeviceListener;
import app.comm.channel.LegacyVciDetector;
import app.comm.channel.VciChannel;
import app.comm.channel.VciManager;
import stubs.vci.VciStandIn;
import vci.detect.DetectResult;
import app.AppStatics;

/**
 * The serial firmware download of the VCI on the detected tty link: the file's version (PackageLoader's rule), the
 * upload through the engine, the VCI's version read back, the progress handed to the device listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class VciFirmwareDownloadTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private VciStandIn vci;
    private SettingsStore store;
    private LegacyVciDetector detector;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        vci = new VciStandIn().start();
        store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        store.getModelProfile().setCustomSerialPort(vci.address());
        detector = new LegacyVciDetector("VCIDetector");
        detector.settings = store;
        detector.start();
    }

    @After
    public void tearDown() {
        detector.stop();
        MyExport.closeComm(1);
        store.getModelProfile().setCustomSerialPort(null);
        vci.stop();
        AppStatics.reset();
    }

    @Test
    public void theImageReachesTheVciAndItsVersionIsTheFilesVersion() throws Exception {
        vci.version = 0x0100;
        VciChannel channel = detector.detectTtyOnce();
        VciManager manager = new VciManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.switchDevice(channel, true));
        List<Integer> progress = new CopyOnWriteArrayList<>();
        manager.listeners.add(new ProgressListener(progress));

        byte[] image = new byte[8192];
        image[4098] = 0x05;               // version 0x0205, little-endian at 4098 for a "vci5c" file
        image[4099] = 0x02;
        File bin = folder.newFile("vci5c.bin");
        Files.write(bin.toPath(), image);
        assertEquals(0x0205, PackageLoader.readFileVersion("vci5c.bin", bin.getPath()));
        // a VCIA/VCIB image (e.g. vcia2.bin) keeps it at 12290: this one holds nothing there
        assertEquals(0, PackageLoader.readFileVersion("vcia2.bin", bin.getPath()));

        assertTrue(MyExport.shareForceDownloadVci(MyExport.shareGetVciType(), bin.getPath()));

        assertArrayEquals(image, vci.firmware);
        assertEquals(162, vci.firmwareType);
        assertEquals(0x0205, MyExport.shareGetVciVersion() & 0xFFFF);
        assertEquals(List.of(0, 100), progress);

        // a file that is not there is not sent
        assertFalse(MyExport.shareForceDownloadVci((byte) 162, new File(folder.getRoot(), "none.bin").getPath()));
    }

    @Test
    public void aNewerLocalFileIsSentToTheVciOnceItConnectsAndTheUiHearsTheResult() throws Exception {
        detector.stop();   // the app's own detector finds the VCI
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        byte[] image = new byte[12292];
        image[4098] = image[12290] = 0x05;    // version 0x0205 (the word of a VCIA file, and of the VCI's model)
        image[4099] = image[12291] = 0x02;
        File bins = new File(app.getFilesDir(), "bins");
        bins.mkdirs();
        Files.write(new File(bins, "vcia2.bin").toPath(), image);   // VCI type 162
        vci.version = 0x0100;
        store.getModelProfile().setDownloadVciModel(false);
        store.getModelProfile().setBleVCI(false);
        AppCore core = AppStatics.diagnosisCore(app, new CopyOnWriteArrayList<>());
        List<String> events = new CopyOnWriteArrayList<>();
        core.eventBridge.callbackContext = new CallbackContext("events", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                events.add(result.getStrMessage());
            }
        };
        try {
            // a diagnosis connects the VCI
            core.diagnosisRunner.buildVciIfNecessary(null);
            for (int i = 0; i < 500 && events.stream().noneMatch(e -> e.contains("VCI_FW_UPGRADE")); i++) {
                Thread.sleep(10);
            }
            assertTrue(String.valueOf(events), events.stream().anyMatch(e -> e.contains("VCI_FW_UPGRADE")
                    && e.contains("\"errorCode\":0")));
            assertArrayEquals(image, vci.firmware);
            assertEquals(162, vci.firmwareType);

            // connected again, the VCI already on the file's version: nothing is sent
            vci.firmware = null;
            core.vciDetector.findChannel(1).stop();
            core.vciDetector.detectTtyOnce();
            for (int i = 0; i < 500 && core.firmwareUpgrader.running.get(); i++) {
                Thread.sleep(10);
            }
            assertFalse(core.firmwareUpgrader.running.get());
            assertNull(vci.firmware);
        } finally {
            core.stopServices();
        }
    }

    private static final class ProgressListener implements DeviceListener {
        private final List<Integer> progress;

        ProgressListener(List<Integer> progress) {
            this.progress = progress;
        }

        @Override
        public void onVCIFirmwareUpgradeProgressChanged(int percent) {
            progress.add(percent);
        }

        @Override
        public void onZooFirmwareUpgradeProgressChanged(int percent) {
        }

        @Override
        public void onDeviceReady(vci.detect.VciChannel device, DetectResult result) {
        }

        @Override
        public void onDeviceRemoved(vci.detect.VciChannel device) {
        }

        @Override
        public void onDeviceSwitched(vci.detect.VciChannel prevDevice, vci.detect.VciChannel currDevice) {
        }
    }
}
