package com.draronex.diagnostic.davm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.draronex.diagnostic.ServiceBinding;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import app.AppStatics;

/** The DAVM service: a package run asked by DAVMServiceClient, its messages back to the client. */
@RunWith(RobolectricTestRunner.class)
public class DavmServiceTest {

    private final ServiceBinding binding = new ServiceBinding();
    private DAVMServiceClient client;
    private DAVMService service;

    @Before
    public void setUp() {
        AppStatics.reset();
        service = ServiceBinding.register(DAVMService.class, DAVMServiceClient.SERVICE_ACTION);
        client = new DAVMServiceClient(RuntimeEnvironment.getApplication(), binding);
        client.connect();
        ServiceBinding.idle();
        assertTrue(binding.connected);
    }

    @After
    public void tearDown() {
        client.disconnect();
        AppStatics.reset();
    }

    @Test
    public void selfTestPackageRunsAndItsResultsReachTheClient() throws Exception {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        info.setApplicationId("LXH_SELFTEST");
        info.setSchema("SchemaV1");
        info.setSelectedCulture("en-US");
        info.setKeywords(new String[]{"1"});
        assertTrue(client.run(info));
        // one package at a time
        assertFalse(client.run(info));

        // the item list, then one result per item: type 121, code 5, body {item, delivered}
        DAVMNotification first = (DAVMNotification) binding.next();
        assertNotNull("no message from the run", first);
        assertEquals("LXH_SELFTEST", first.getAppId());
        assertEquals(121, first.getMessageType());
        assertEquals(5, first.getMessageCode());
        byte[] body = Base64.decode(first.getMessageContent(), Base64.DEFAULT);
        assertEquals(2, body.length);
        assertEquals(1, body[1]);

        assertEquals("LXH_SELFTEST", service.serviceImpl.getPackageInfo().getApplicationId());
        // a graceful stop forgets the package in the service
        assertTrue(client.stop(false));
        assertEquals(null, service.serviceImpl.getPackageInfo());
    }
}
