package com.draronex.diagnostic.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.ServiceBinding;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.torveno.PerformanceOctopusService;
import com.draronex.torveno.PerformanceOctopusServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.rpc.ServiceLauncher;

/** The rules of the binder framework every in-app service rests on: sessions, and notifications to the client. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFrameworkTest {

    @Test
    public void sessionLivesFromRegisterToDisconnectAndLargeNotificationsArriveWhole() throws Exception {
        PerformanceOctopusService service = ServiceBinding.register(PerformanceOctopusService.class, null);
        ServiceBinding binding = new ServiceBinding();
        ServiceLauncher client = new ServiceLauncher(RuntimeEnvironment.getApplication(), null, binding, DownloadNotification::parseFromJson);
        client.setId(9);
        client.connect();
        // no call goes out before the service has registered the client
        assertFalse(client.call(PerformanceOctopusServiceImpl.SERVICE_API_COLLECT, "{\"urls\":[\"u\"]}", ""));
        ServiceBinding.idle();
        assertTrue(binding.connected);
        DefaultSession session = (DefaultSession) service.clientRegistry.get(9);
        assertNotNull(session);
        assertTrue(session.service instanceof PerformanceOctopusServiceImpl);

        // over 4096 characters a notification travels gzip'ed (B64-ZIP:) and arrives whole
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 800; i++) {
            text.append("line ").append(i).append(';');
        }
        DownloadNotification big = new DownloadNotification();
        big.setClientId(9);
        big.setErrorText(text.toString());
        big.setUrl("http://127.0.0.1/x");
        session.sender.send(big);
        DownloadNotification small = new DownloadNotification();
        small.setState("END");
        session.sender.send(small);
        DownloadNotification received = (DownloadNotification) binding.next();
        assertEquals(text.toString(), received.getErrorText());
        assertEquals("http://127.0.0.1/x", received.getUrl());
        // in order
        assertEquals("END", ((DownloadNotification) binding.next()).getState());

        // disconnecting unregisters: the service forgets the session, and calls are refused
        client.disconnect();
        assertFalse(binding.connected);
        assertNull(service.clientRegistry.get(9));
        assertNull(session.service);
        assertFalse(client.call(PerformanceOctopusServiceImpl.SERVICE_API_COLLECT, "{\"urls\":[\"u\"]}", ""));
    }
}
