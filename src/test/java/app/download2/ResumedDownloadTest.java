package app.download2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.os.Message;

import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.download.HttpDownloadTask;
import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.DiagnosticEventBridge;
import com.peldatix.UserDownloadTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.backup.DiagnosticDao;
import app.db.DbOpenHelper;
import download.service.DownloadCallbackBinder;
import stubs.cloud.CloudStandIn;
import app.AppStatics;

/** Downloads that continue a partial file with a Range request, and the download_log rows of them. */
@RunWith(RobolectricTestRunner.class)
public class ResumedDownloadTest {

    /** The events the plugin sends to the web UI. */
    static class Events extends DiagnosticEventBridge {
        final LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<>();

        Events(AppCore core) {
            super(null, null, core);
        }

        @Override
        public void sendToJs(String json) {
            sent.add(json);
        }
    }

    /** What the download scheduler reports; its log records become messages as the package updater makes them. */
    static final class Seen implements DownloadCallbackBinder {
        final LinkedBlockingQueue<DownloadNotification> all = new LinkedBlockingQueue<>();
        final List<Message> records = new ArrayList<>();

        public void setListener(HttpDownloadTask task) {
        }

        public void onStart(DownloadTask t, DownloadNotification n) {
            all.add(n);
        }

        public void onUpdate(DownloadTask t, DownloadNotification n) {
            if ("STATE_RECORD".equals(n.getState())) {
                // the record object is updated in place: its state is read when it is reported
                Message m = Message.obtain();
                m.what = n.getDownloadLog().downloadState == DownloadState.DOWN_STATE_CREATE ? 10001 : 10002;
                m.obj = n.getDownloadLog();
                records.add(m);
            }
            all.add(n);
        }

        public void onFinish(DownloadTask t, DownloadNotification n) {
            all.add(n);
        }
    }

    private final byte[] data = new byte[50000];
    private CloudStandIn cloud;
    private DiagnosticApplication app;
    private AppCore savedCore;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 131 + (i >> 9));
        }
        cloud = new CloudStandIn().start();
        cloud.putFile("pkg/DEMO_V1.10.zip", data);
        app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        savedCore = DiagnosticApplicationPlugin.applicationContext;
    }

    @After
    public void tearDown() {
        cloud.stop();
        DiagnosticApplicationPlugin.applicationContext = savedCore;
        AppStatics.reset();
    }

    @Test
    public void userDownloadCompletesThePartialFile() throws Exception {
        String end = userDownloadOverTheFirst30000Bytes(cloud.fileUrl("pkg/DEMO_V1.10.zip"));
        assertNotNull("no END event", end);
        assertTrue(end, end.contains("DOWNLOAD_PROGRESS_RESULT"));
        File folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "DEMO_V1.10.zip").toPath()));
        assertFalse(new File(folder, "DEMO_V1.10.zip.tmp").exists());
    }

    /** A user download of url into DEMO_V1.10.zip, whose .tmp holds the file's first 30000 bytes; its END event, or null. */
    private String userDownloadOverTheFirst30000Bytes(String url) throws Exception {
        AppCore core = new AppCore(app.settings);
        DiagnosticApplicationPlugin.applicationContext = core;
        DiagnosticApplicationPlugin plugin = new DiagnosticApplicationPlugin();
        Events events = new Events(core);
        plugin.iApplicationContextCallback = events;
        File folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        Files.write(new File(folder, "DEMO_V1.10.zip.tmp").toPath(), Arrays.copyOf(data, 30000));
        new UserDownloadTask(plugin, url).run();
        String end = await(events, "\"state\":\"END\"");
        plugin.downloadTaskManager.worker.stop();
        return end;
    }

    @Test
    public void userDownloadFromAServerThatIgnoresTheRangeGetsTheWholeFileOnce() throws Exception {
        // a server without ranges: every GET answers 200 with the whole file
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(200, head ? -1 : data.length);
            if (!head) {
                ex.getResponseBody().write(data);
            }
            ex.close();
        });
        server.start();
        try {
            String end = userDownloadOverTheFirst30000Bytes("http://127.0.0.1:" + server.getAddress().getPort() + "/pkg/DEMO_V1.10.zip");
            assertNotNull("no END event", end);
            File folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            assertArrayEquals(data, Files.readAllBytes(new File(folder, "DEMO_V1.10.zip").toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** The next event to the web UI that holds text, within 10 s, or null. */
    static String await(Events events, String text) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        String json;
        while ((json = events.sent.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (json.contains(text)) {
                return json;
            }
        }
        return null;
    }

    @Test
    public void aCancelledOrFailedDownloadEndsWithItsStateAndFreesItsUrl() throws Exception {
        AppCore core = new AppCore(app.settings);
        DiagnosticApplicationPlugin.applicationContext = core;
        DiagnosticApplicationPlugin plugin = new DiagnosticApplicationPlugin();
        org.json.JSONArray urls = new org.json.JSONArray().put(cloud.fileUrl("pkg/DEMO_V1.10.zip"));
        java.util.concurrent.atomic.AtomicBoolean cancel = new java.util.concurrent.atomic.AtomicBoolean(true);
        // the web UI cancels the download at its first progress
        Events events = new Events(core) {
            @Override
            public void sendToJs(String json) {
                super.sendToJs(json);
                if (json.contains("\"PROGRESS\"") && cancel.getAndSet(false)) {
                    DiagnosticApplicationPlugin.invokeDownloadCancel(plugin, urls);
                }
            }
        };
        plugin.iApplicationContextCallback = events;
        DiagnosticApplicationPlugin.runDownload(plugin, urls);
        String end = await(events, "\"END\"");
        assertNotNull("no END of the cancelled download", end);
        assertTrue(end, end.contains("\"canceled\":true"));
        // its url is free: downloaded again, it starts and completes
        DiagnosticApplicationPlugin.runDownload(plugin, urls);
        assertNotNull(await(events, "\"START\""));
        end = await(events, "\"END\"");
        assertTrue(end, end.contains("\"hasError\":false") && end.contains("\"canceled\":false"));
        // a file that the server lacks ends with its error
        DiagnosticApplicationPlugin.runDownload(plugin, new org.json.JSONArray().put(cloud.fileUrl("pkg/NONE.zip")));
        end = await(events, "\"END\"");
        assertNotNull(end);
        assertTrue(end, end.contains("\"hasError\":true"));
        // once: the download is not tried again after the server's 404
        Thread.sleep(500);
        assertFalse(events.sent.toString(), events.sent.toString().contains("\"END\""));
        plugin.downloadTaskManager.worker.stop();
    }

    @Test
    public void braleViaFileDownloadReachesTheBraleViaListeners() throws Exception {
        AppCore core = new AppCore(app.settings);
        core.initialize();
        DiagnosticApplicationPlugin.applicationContext = core;
        DiagnosticApplicationPlugin plugin = new DiagnosticApplicationPlugin();
        Events events = new Events(core);
        plugin.iApplicationContextCallback = events;
        core.eventBridge = events;
        plugin.downloadTaskManager = new download.service.DownloadScheduler(events);
        DiagnosticApplicationPlugin.runDownloadBraleViaFile(plugin, new org.json.JSONArray().put(cloud.fileUrl("pkg/DEMO_V1.10.zip")));
        // the core, a BraleVia listener, tells the web UI of the download's end
        String heard = await(events, "\"from\":\"AppCore\"");
        core.stopServices();
        plugin.downloadTaskManager.worker.stop();
        assertNotNull("no BraleVia listener heard the download", heard);
        assertTrue(heard, heard.contains("downloadBraleViaFile"));
    }

    @Test
    public void resumedPackageDownloadIsLoggedInDownloadLog() throws Exception {
        File target = new File(app.getFilesDir(), "dl");
        target.mkdirs();
        Files.write(new File(target, "DEMO_V1.10.zip.tmp").toPath(), Arrays.copyOf(data, 20000));
        CdnStrategy cdn = new CdnStrategy();
        cdn.setDomain(cloud.baseUrl());
        cdn.setWeight(1);
        Strategy strategy = new Strategy();
        strategy.setCdnStrategyList(Arrays.asList(cdn));
        DownloadParameter p = new DownloadParameter();
        p.setServiceName("downloadDiagnosisPackage");
        p.setUrls(new String[]{cloud.fileUrl("pkg/DEMO_V1.10.zip")});
        p.setTargetDir(target.getPath());
        p.setStrategyInfo(strategy);
        Seen seen = new Seen();
        download.service.DownloadScheduler scheduler = new download.service.DownloadScheduler(seen);
        assertTrue(scheduler.enqueue(p));
        DownloadNotification n;
        while ((n = seen.all.poll(10, TimeUnit.SECONDS)) != null && !"END".equals(n.getState())) {
        }
        scheduler.worker.stop();
        assertNotNull("no END", n);
        assertFalse(n.getErrorText(), n.isHasError());
        assertArrayEquals(data, Files.readAllBytes(new File(target, "DEMO_V1.10.zip").toPath()));

        // the records go to the core's log scheduler as the package updater hands them on
        app.download.DownloadScheduler log = new app.download.DownloadScheduler(2);
        log.source = new DiagnosticDao(0);
        log.holder = new AppCore(app.settings);
        assertEquals(10001, seen.records.get(0).what);
        for (Message m : seen.records) {
            log.handleMessage(m);
        }
        log.stop();
        DownloadLog last = (DownloadLog) seen.records.get(seen.records.size() - 1).obj;
        assertEquals(DownloadState.DOWN_STATE_FINISH, last.downloadState);
        try (Cursor c = DbOpenHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT DownloadUrl, FileSize, DownloadIndex, Result FROM download_log WHERE Guid = ?", new String[]{last.Guid})) {
            assertTrue(c.moveToFirst());
            assertEquals(cloud.fileUrl("pkg/DEMO_V1.10.zip"), c.getString(0));
            assertEquals(data.length, c.getLong(1));
            // the row keeps where the download resumed
            assertEquals(20000, c.getLong(2));
            assertEquals(1, c.getInt(3));
            assertFalse(c.moveToNext());
        }
    }
}
