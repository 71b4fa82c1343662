package app;

import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.diagnostic.framework.SharedPrefsCache;
import android.content.Context;

import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.SettingsStore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.DiagnosticEventBridge;
import com.peldatix.MultiRoleAdapter;
import com.ralmezo.platform.MyExport;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

import app.db.DbOpenHelper;
import app.hotspot.HostapdClient;
import app.hotspot.HotspotController;
import app.install.CacheFactory;

/**
 * Test setup: the app's process-wide singletons and caches outlive a test's application (all tests share one
 * JVM). reset() forgets them, so that the next use builds them anew on the current application, as at a start.
 */
public final class AppStatics {

    private AppStatics() {
    }

    public static void reset() {
        AppCore.instance = null;
        DiagnosticApplicationPlugin.instance = null;
        DiagnosticApplicationPlugin.applicationContext = null;
        MultiRoleAdapter.instance = null;
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(DbOpenHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(CacheFactory.class, "instance", null);
        ApplicationProfileStore.profile = null;
        ApplicationProfileStore.adasProfile = null;
        SettingsDispatcher.instance = null;
        synchronized (SharedPrefsCache.class) {
            SharedPrefsCache.instances.clear();
        }
        DeviceCompat.channelCache = null;
        HotspotController.instance = null;
        HostapdClient.instance = null;
        DeviceCompat.deviceType = 4;
        // the engine is given the application's context once per process, at the first setEnvironment
        ReflectionHelpers.setStaticField(MyExport.class, "IssetContext", false);
    }

    /**
     * Whether a thread waits in the process's ThreadWaiter (WaitHolder.waiter). It forgets a wake that comes
     * before the wait, so a test answers what the app waits for only once it waits, as a user's answer comes later.
     */
    public static boolean waiting() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.WAITING
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("ThreadWaiter")));
    }

    /**
     * A new AppCore on the application, initialized as the start page does it and made the plugin's; the diagnosis
     * screens (DIAGNOSTIC_DATA) that it sends to the web UI go to ui.
     */
    public static AppCore diagnosisCore(DiagnosticApplication app, Collection<JSONObject> ui) {
        AppCore core = new AppCore(app.settings);
        core.initialize();
        DiagnosticApplicationPlugin.applicationContext = core;
        DiagnosticEventBridge bridge = new DiagnosticEventBridge(new DiagnosticApplicationPlugin(), null, core);
        bridge.callbackContext = new CallbackContext("events", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                JSONObject event = JSON.parseObject(result.getStrMessage());
                if ("DIAGNOSTIC_DATA".equals(event.getString("code"))) {
                    ui.add(event.getJSONObject("data"));
                }
            }
        };
        core.eventBridge = bridge;
        return core;
    }

    /**
     * The application profile loaded anew, its model profile as a device has it from its vendor: every
     * switch that the stored profile leaves out is off, every number 0.
     */
    public static ApplicationProfile vendorProfile(Context context) throws IllegalAccessException {
        ApplicationProfile stored = ApplicationProfileStore.getApplicationProfile(context, true);
        ModelProfile profile = stored.getModelProfile();
        for (Field f : ModelProfile.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() == Boolean.class && f.get(profile) == null) f.set(profile, false);
            if (f.getType() == Integer.class && f.get(profile) == null) f.set(profile, 0);
        }
        return stored;
    }
}
