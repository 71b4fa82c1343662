package app;

import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.diagnostic.framework.SharedPrefsCache;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.SettingsStore;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MultiRoleAdapter;
import com.ralmezo.platform.MyExport;

import org.robolectric.util.ReflectionHelpers;

import app.db.DbOpenHelper;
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
        DeviceCompat.deviceType = 4;
        // the engine is given the application's context once per process, at the first setEnvironment
        ReflectionHelpers.setStaticField(MyExport.class, "IssetContext", false);
    }
}
