package com.draronex.settings;

import android.content.Context;

import com.draronex.dcloud.CryptoUtils;
import com.draronex.diagnostic.framework.MessageQueue;

import app.diagnosis.storage.ProfilePaths;
import app.files.FileUtils;

import java.io.File;

/**
 * The app settings: the user and model profiles and the web UI package of the ApplicationProfile
 * that ApplicationProfileStore loads from and saves to profile.json.
 */
public class SettingsStore {

    private static SettingsStore instance;

    /** Directory of the profile files (profile.json and the files stored beside it). */
    public static String dataDir;

    public Context context;

    /** The message queue of a diagnosis session whose tasks read this store (see MessageQueue.getSettings). */
    public MessageQueue host;

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            SettingsStore store = new SettingsStore();
            store.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            dataDir = new File(ProfilePaths.profileJsonFile(store.context)).getParent();
            instance = store;
        }
        return instance;
    }

    public final ApplicationProfile getProfile() {
        return ApplicationProfileStore.getApplicationProfile(context, false);
    }

    public final UserProfile getUserProfile() {
        return getProfile().getUserProfile();
    }

    public final ModelProfile getModelProfile() {
        return getProfile().getModelProfile();
    }

    public final UIPackage getUiPackage() {
        return getProfile().getUiPackage();
    }

    /**
     * Stores the area allow info, DES-encrypted, as areaallowinfo.json in dataDir, where
     * AreaAllowInfoHandler.loadAllowInfo reads it.
     */
    public final boolean saveAllowInfo(String allowInfo) {
        synchronized (SettingsStore.class) {
            try {
                return FileUtils.writeString(new File(dataDir, "areaallowinfo.json").getPath(),
                        CryptoUtils.encryptDes(allowInfo), "UTF-8", false);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /** Writes the profile when it has changed; true if it was written. */
    public static boolean save() {
        ApplicationProfile profile = ApplicationProfileStore.profile;
        return profile != null && ApplicationProfileStore.saveApplicationProfile(profile);
    }

    /**
     * The Wi-Fi connection state that a Wi-Fi check reports (2 connected, 4 timed out).
     */
    public int wifiState;

    public final void setState(int state) {
        this.wifiState = state;
    }
}
