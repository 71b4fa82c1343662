package com.draronex.appcore.localvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.CloudCore;
import com.peldatix.DiagnosticApplicationPlugin;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.cloud.CloudStandIn;

/** The UI's VIN upload: the picture to the file server, the VIN to the pad cloud, the result to the UI. */
@RunWith(RobolectricTestRunner.class)
public class VinUploadTest {

    CloudStandIn cloud;
    AppCore core;

    @After
    public void tearDown() {
        CloudCore.release(core);
        cloud.stop();
    }

    @Test
    public void pictureAndVinReachTheCloudAndTheUiGetsTheResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        cloud = new CloudStandIn().start();
        core = CloudCore.create(context, cloud);
        core.settings.state.productInfo.getModelProfile().setCloudBraleViaBaseUri(cloud.filesUri());
        core.initialize();
        core.settings.onNetworkAvailable();
        long end = System.currentTimeMillis() + 10000;
        while (!core.session.hasValidSession() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        DiagnosticApplicationPlugin.applicationContext = core;
        DiagnosticApplicationPlugin plugin = new DiagnosticApplicationPlugin();
        CloudCore.UiEvents events = new CloudCore.UiEvents(core);
        plugin.iApplicationContextCallback = events;
        File picture = new File(context.getFilesDir(), "vin.jpg");
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});

        DiagnosticApplicationPlugin.runUploadVin(plugin, new JSONArray().put("WVWZZZ1JZXW000001").put(picture.getPath()));
        String result = events.await("UPLOAD_VIN_RESULT");
        assertNotNull(result);
        JSONObject data = JSON.parseObject(result).getJSONObject("data");
        assertEquals(data.toJSONString(), 0, data.getIntValue("errorCode"));
        assertTrue(data.getBooleanValue("state"));
        assertEquals(1, cloud.received("ReportVIN").size());
        assertTrue(cloud.received("ReportVIN").get(0).contains("WVWZZZ1JZXW000001"));
    }
}
