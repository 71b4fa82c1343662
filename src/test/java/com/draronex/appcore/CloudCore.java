package com.draronex.appcore;

import android.content.Context;

import com.draronex.diagnostic.framework.MetaDataReader;
import com.draronex.diagnostic.framework.SharedPrefsCache;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.UserProfile;
import com.peldatix.DiagnosticApplication;

import app.diagnosis.storage.ProfilePaths;

import stubs.cloud.CloudStandIn;

/** Test setup: the app's core on a device registered at the cloud stand-in, its settings pointing there. */
public final class CloudCore {

    private CloudCore() {
    }

    /** The events the app sends to the web UI. */
    public static final class UiEvents extends com.peldatix.DiagnosticEventBridge {
        public final java.util.concurrent.LinkedBlockingQueue<String> sent = new java.util.concurrent.LinkedBlockingQueue<>();

        public UiEvents(AppCore core) {
            super(null, null, core);
        }

        @Override
        public void sendToJs(String json) {
            sent.add(json);
        }

        /** A callback of the web UI: its results go to sent too. */
        public org.apache.cordova.CallbackContext callback() {
            return new org.apache.cordova.CallbackContext("ui", null) {
                @Override
                public void sendPluginResult(org.apache.cordova.PluginResult result) {
                    sent.add(result.getStrMessage());
                }
            };
        }

        /** The next event of this code within 10 s (the main looper runs meanwhile), or null. */
        public String await(String code) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                String json = sent.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (json != null && json.contains("\"" + code + "\"")) {
                    return json;
                }
            }
            return null;
        }
    }

    /**
     * Stops the core and forgets the profile this setup wrote (the profile store and the settings store are
     * process-wide), so the next test starts from the vendor's defaults.
     */
    public static void release(AppCore core) {
        core.stopServices();
        com.draronex.diagnostic.framework.DeviceCompat.deviceType = 4;
        com.peldatix.DiagnosticApplicationPlugin.applicationContext = null;
        com.peldatix.DiagnosticApplicationPlugin.instance = null;
        MetaDataReader.metaDataCache.remove("CLDRK");
        ApplicationProfileStore.profile = null;
        new java.io.File(SettingsStore.dataDir, "profile.json").delete();
        if (ApplicationProfileStore.context != null) {
            new java.io.File(ProfilePaths.profileJsonFile(ApplicationProfileStore.context)).delete();
        }
    }

    /** A core made by create, started and logged in at the stand-in. */
    public static AppCore loggedIn(Context context, CloudStandIn cloud) throws InterruptedException {
        AppCore core = create(context, cloud);
        core.initialize();
        core.settings.onNetworkAvailable();
        long end = System.currentTimeMillis() + 10000;
        while (!core.session.hasValidSession() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return core;
    }

    /** The web UI's plugin on this core, as the start makes it: what it sends to the UI goes to the returned events. */
    public static UiEvents plugin(AppCore core) {
        com.peldatix.DiagnosticApplicationPlugin plugin = new com.peldatix.DiagnosticApplicationPlugin();
        com.peldatix.DiagnosticApplicationPlugin.instance = plugin;
        com.peldatix.DiagnosticApplicationPlugin.applicationContext = core;
        UiEvents events = new UiEvents(core);
        plugin.iApplicationContextCallback = events;
        plugin.eventCallbackContext = events.callback();
        events.applicationPlugin = plugin;
        return events;
    }

    public static AppCore create(Context context, CloudStandIn cloud) {
        app.AppStatics.reset();
        // the identity that the vendor device's system provisions (not an activation)
        android.provider.Settings.System.putInt(context.getContentResolver(), "draronex_otaport", 1);
        android.provider.Settings.System.putString(context.getContentResolver(), "draronex_deviceid", "DEV-1");
        android.provider.Settings.System.putString(context.getContentResolver(), "draronex_serialno", "SN0001");
        com.draronex.diagnostic.framework.DeviceCompat.deviceType = 4;
        cloud.addAccount("DEV-1", "tester", "pw", "SN0001");
        MetaDataReader.metaDataCache.put("CLDRK", cloud.publicKeyBase64());
        SettingsStore store = SettingsStore.getInstance(context);
        ModelProfile profile = store.getModelProfile();
        profile.setCloudPadServiceUri(cloud.padServiceUri());
        profile.setCloudUpgradeServiceUri(cloud.upgradeServiceUri());
        profile.setTryoutTimes(10);
        profile.setProdMacro(1);
        UserProfile user = store.getUserProfile();
        user.setDeviceID("DEV-1");
        user.setSerialNo("SN0001");
        // the profile file, as the device keeps it (the package service reads it anew), in this app's folder
        ApplicationProfileStore.context = context;
        SettingsStore.save();
        SharedPrefsCache.getInstance("CCCulture").putString(user.getCulture(), "EN");
        return new AppCore(((DiagnosticApplication) context).settings);
    }
}
