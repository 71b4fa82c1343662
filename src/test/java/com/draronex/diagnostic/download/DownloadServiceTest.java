package com.draronex.diagnostic.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.ServiceBinding;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.rpc.ServiceLauncher;
import stubs.cloud.CloudStandIn;
import app.AppStatics;

/** The download service: a client's download request, fetched from the stand-in's /files, comes back as notifications. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private CloudStandIn cloud;
    private DownloadService service;
    private ServiceBinding binding;
    private ServiceLauncher client;
    private File target;
    private final byte[] data = new byte[20000];

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        cloud = new CloudStandIn().start();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + i / 7);
        }
        cloud.putFile("pkg/A.ZIP", data);
        target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
        service = ServiceBinding.register(DownloadService.class, null);
        binding = new ServiceBinding();
        client = new ServiceLauncher(RuntimeEnvironment.getApplication(), null, binding, DownloadNotification::parseFromJson);
        client.setId(41);
        client.connect();
        ServiceBinding.idle();
        assertTrue(binding.connected);
    }

    @After
    public void tearDown() {
        client.disconnect();
        cloud.stop();
        AppStatics.reset();
    }

    private DownloadParameter parameter(String url, String md5) {
        DownloadParameter p = new DownloadParameter();
        p.setUrls(new String[]{url});
        p.setMd5s(md5 == null ? null : new String[]{md5});
        p.setTargetDir(target.getPath());
        p.setUserState("PKG_A");
        return p;
    }

    /** The notifications of one download up to its END. */
    private List<DownloadNotification> download(DownloadParameter p) throws Exception {
        assertTrue(client.call(DownloadServiceImpl.SERVICE_API_DOWNLOAD, p.toJson(), ""));
        List<DownloadNotification> seen = new ArrayList<>();
        while (true) {
            ServiceInvokeNotification n = binding.next();
            assertNotNull("no END notification", n);
            seen.add((DownloadNotification) n);
            if ("END".equals(((DownloadNotification) n).getState())) {
                return seen;
            }
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void downloadFromFilesChecksMd5AndReportsToTheClient() throws Exception {
        List<DownloadNotification> seen = download(parameter(cloud.fileUrl("pkg/A.ZIP"), md5(data)));
        DownloadNotification end = seen.get(seen.size() - 1);
        assertEquals("START", seen.get(0).getState());
        assertFalse(end.getErrorText(), end.isHasError());
        assertEquals(41, end.getClientId());
        assertEquals(cloud.fileUrl("pkg/A.ZIP"), end.getUrl());
        assertEquals("PKG_A", end.getUserState());
        File file = new File(target, "A.zip");
        assertEquals(file.getPath(), end.getTargetPath());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".tmp").exists());

        // the file already there with its checksum is not fetched again: no START, just the END
        seen = download(parameter(cloud.fileUrl("pkg/A.ZIP"), md5(data)));
        assertEquals(1, seen.size());
        assertFalse(seen.get(0).isHasError());

        // a wrong checksum fails with 30004 and leaves no file behind
        file.delete();
        end = last(download(parameter(cloud.fileUrl("pkg/A.ZIP"), md5(new byte[1]))));
        assertTrue(end.isHasError());
        assertEquals(30004, end.getErrorCode());
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".tmp").exists());

        // a request without urls is refused
        assertFalse(client.call(DownloadServiceImpl.SERVICE_API_DOWNLOAD, "{}", ""));

        // a missing file fails with 30002
        end = last(download(parameter(cloud.fileUrl("pkg/none.zip"), null)));
        assertTrue(end.isHasError());
        assertEquals(30002, end.getErrorCode());
    }

    @Test
    public void failingCdnSwitchesToTheNextAndLogsEachState() throws Exception {
        int deadPort;
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        CdnStrategy dead = new CdnStrategy();
        dead.setDomain("http://127.0.0.1:" + deadPort);
        dead.setWeight(9);
        dead.setRetriesNumLimit(0);
        CdnStrategy good = new CdnStrategy();
        good.setDomain(cloud.baseUrl());
        good.setWeight(1);
        good.setRetriesNumLimit(0);
        Strategy strategy = new Strategy();
        strategy.setCdnStrategyList(Arrays.asList(good, dead));
        DownloadParameter p = parameter(cloud.fileUrl("pkg/A.ZIP").replace(cloud.baseUrl(), "http://cdn0.invalid"), md5(data));
        p.setStrategyInfo(strategy);

        List<DownloadNotification> seen = download(p);
        DownloadNotification end = last(seen);
        assertFalse(end.getErrorText(), end.isHasError());
        assertArrayEquals(data, Files.readAllBytes(new File(target, "A.zip").toPath()));
        List<String> records = new ArrayList<>();
        for (DownloadNotification n : seen) {
            if ("STATE_RECORD".equals(n.getState())) {
                records.add(n.getDownloadLog().downloadState + " " + n.getDownloadLog().DownloadUrl);
            }
        }
        String first = "http://127.0.0.1:" + deadPort + "/files/pkg/A.ZIP";
        String second = cloud.fileUrl("pkg/A.ZIP");
        // the dead CDN (higher weight) is tried first: created, then finished with a failure
        assertEquals(DownloadState.DOWN_STATE_CREATE + " " + first, records.get(0));
        assertTrue(records.toString(), records.contains(DownloadState.DOWN_STATE_FINISH + " " + first));
        // then the next CDN: created, updated with the size, finished
        assertTrue(records.toString(), records.contains(DownloadState.DOWN_STATE_CREATE + " " + second));
        assertTrue(records.toString(), records.contains(DownloadState.DOWN_STATE_UPDATE + " " + second));
        assertEquals(DownloadState.DOWN_STATE_FINISH + " " + second, records.get(records.size() - 1));
    }

    private static DownloadNotification last(List<DownloadNotification> seen) {
        return seen.get(seen.size() - 1);
    }

    @Test
    public void aClientThatLeavesEndsTheThreadsOfItsDownloads() throws Exception {
        download(parameter(cloud.fileUrl("pkg/A.ZIP"), md5(data)));
        DownloadScheduler scheduler = (DownloadScheduler) service.schedulerManager.getOrCreate(41);
        io.netty.util.concurrent.EventExecutorGroup threads = scheduler.executorGroup;
        client.disconnect();
        ServiceBinding.idle();
        assertTrue(threads.isShuttingDown());
    }
}
