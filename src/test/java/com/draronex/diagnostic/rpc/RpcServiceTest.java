package com.draronex.diagnostic.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.draronex.diagnostic.ServiceBinding;
import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceNotification;
import com.draronex.torveno.PerformanceOctopusService;
import com.draronex.torveno.PerformanceOctopusServiceImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import app.rpc.ServiceLauncher;
import stubs.cloud.CloudStandIn;
import app.AppStatics;

/** The RPC service (channel groups "vci" and "fs") and the torveno service, reached through a service client. */
@RunWith(RobolectricTestRunner.class)
public class RpcServiceTest {

    private ServiceLauncher client;

    @After
    public void tearDown() {
        if (client != null) {
            client.disconnect();
        }

        AppStatics.reset();
    }

    @Test
    public void httpReadThroughTheVciGroupComesBackToTheClient() throws Exception {
        CloudStandIn cloud = new CloudStandIn().start();
        try {
            byte[] data = new byte[20000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) ('a' + i % 26);
            }
            cloud.putFile("rpc/echo.bin", data);
            ServiceBinding.register(RPCSystemService.class, null);
            ServiceBinding binding = new ServiceBinding();
            client = new ServiceLauncher(RuntimeEnvironment.getApplication(), null, binding, RPCSystemServiceNotification::parseJson);
            client.setId(5);
            client.connect();
            ServiceBinding.idle();
            assertTrue(binding.connected);

            // the read opens the http channel; what it reads is sent back to the caller's session.
            // At its end the channel's reader stops, so a second read opens the channel again.
            for (int pass = 0; pass < 2; pass++) {
                client.call(RPCSystemServiceImpl.SERVICE_API_READ,
                        "vci://http/read?method=GET&url=" + URLEncoder.encode(cloud.fileUrl("rpc/echo.bin"), "UTF-8"), "");
                // more than one buffer of the channel: it comes in pieces, in order
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                while (received.size() < data.length) {
                    RPCSystemServiceNotification read = (RPCSystemServiceNotification) binding.next();
                    assertNotNull("pass " + pass + " got " + received.size() + " bytes", read);
                    assertEquals(5, read.getClientId());
                    assertEquals(RPCSystemServiceImpl.SERVICE_API_READ, read.getServiceName());
                    received.write(Base64.decode(read.getBase64Data(), Base64.NO_WRAP));
                }
                assertArrayEquals(data, received.toByteArray());
            }
            // a file that the server does not have: the open fails, and no reader is left polling the closed channel
            client.call(RPCSystemServiceImpl.SERVICE_API_READ,
                    "vci://http/read?method=GET&url=" + URLEncoder.encode(cloud.fileUrl("rpc/none.bin"), "UTF-8"), "");
            Thread.sleep(500);
            assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("RPCChnReader$1")));
        } finally {
            cloud.stop();
        }

        // unknown groups, channels and apis are refused
        assertFalse(client.call(RPCSystemServiceImpl.SERVICE_API_READ, "mem://file/read?path=x", ""));
        assertFalse(client.call(RPCSystemServiceImpl.SERVICE_API_READ, "fs://usb/read?path=x", ""));
        assertFalse(client.call("draronex.rpc.unknown", "fs://file/read?path=x", ""));
    }

    @Test
    public void torvenoCollectAcceptsOnlyValidParameters() {
        ServiceBinding.register(PerformanceOctopusService.class, null);
        ServiceBinding binding = new ServiceBinding();
        client = new ServiceLauncher(RuntimeEnvironment.getApplication(), null, binding, json -> null);
        client.connect();
        ServiceBinding.idle();
        assertTrue(binding.connected);
        assertTrue(client.call(PerformanceOctopusServiceImpl.SERVICE_API_COLLECT, "{\"urls\":[\"http://127.0.0.1/a\"]}", ""));
        assertFalse(client.call(PerformanceOctopusServiceImpl.SERVICE_API_COLLECT, "{\"urls\":[]}", ""));
        assertFalse(client.call(PerformanceOctopusServiceImpl.SERVICE_API_COLLECT, "not json", ""));
        assertFalse(client.call("draronex.torveno.other", "{}", ""));
    }
}
