package com.draronex.sharedres_core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.draronex.diagnostic.ServiceBinding;
import com.draronex.diagnostic.fwcom.socket.BocshResourcesShare;
import com.draronex.sharedres_core.server.ResServerImpl;
import com.draronex.sharedres_core.server.SharedResService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The shared-resource lock: the app's service bound by its action, the VDI's resource (2022) locked and released. */
@RunWith(RobolectricTestRunner.class)
public class SharedResServiceTest {

    @Test
    public void bindLocksTheResourceOnceConnectedAndAnotherClientWaitsForItsRelease() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.draronex.service.SHARED_RES").setPackage(app.getPackageName());
        // the manifest declares the service for the action its clients bind
        assertEquals(SharedResService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        ResServerImpl server = (ResServerImpl) ServiceBinding.register(SharedResService.class,
                "com.draronex.service.SHARED_RES").onBind(intent);
        ReflectionHelpers.setStaticField(BocshResourcesShare.class, "share", null);
        BocshResourcesShare share = BocshResourcesShare.getInstance();

        share.bind();
        ServiceBinding.idle();

        // held by the app: another client is refused until the app releases it
        assertEquals(2, server.lockResource("other", 2022, 1000));
        share.unlockResource();
        assertEquals(0, server.lockResource("other", 2022, 1000));
        share.finish();
    }
}
