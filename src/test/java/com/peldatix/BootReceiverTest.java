package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.diagnosis.storage.LocationPaths;
import app.files.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import app.AppStatics;

/** Other apps start the diagnosis through the receiver, and hand it the last location. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @After
    public void tearDown() {
        // the receiver keeps the location file of the first application it saw
        MultiRoleAdapter.instance = null;
        AppStatics.reset();
    }

    @Test
    public void diagnoseAndVehicleActionsStartTheLauncherActivity() {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[]{"com.ralmezo.action.DIAGNOSE", "com.ralmezo.action.VEHICLE"}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // another action starts nothing
        new BootReceiver().onReceive(app, new Intent("com.ralmezo.action.OTHER"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void locationActionSavesTheLocationAndAnEmptyOneKeepsIt() {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(LocationPaths.internalLocationFile(app));
        String location = "{\"lat\":48.1,\"lng\":11.5}";
        new BootReceiver().onReceive(app, new Intent("com.draronex.location.ACTION").putExtra("LOCATION", location));
        assertEquals(location, FileUtils.readText(file, "UTF-8"));
        new BootReceiver().onReceive(app, new Intent("com.draronex.location.ACTION"));
        assertEquals(location, FileUtils.readText(file, "UTF-8"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
