/*
 * Caches one ApplicationProfile in static fields, loading it from the profile JSON file on first
 * use or when a reload is forced, and writing it back only when it is marked changed. The loader
 * builds a default profile first. It keeps the parsed profile only if parsing succeeds, and passes
 * both profiles to ApplicationProfile.upgrade, whose result becomes the changed flag. Saving uses
 * the static context that the loader stores, so getApplicationProfile must run before
 * saveApplicationProfile.
 */
package com.draronex.settings;

import android.content.Context;
import android.text.TextUtils;

import app.diagnosis.storage.ProfilePaths;
import app.files.FileUtils;

import java.io.File;
import java.util.Date;

public final class ApplicationProfileStore {
    public static ApplicationProfile profile;
    public static Context context;
    public static AdasProfile adasProfile;

    /**
     * Returns the cached profile unless none is cached or flag is true. An empty file, or one that
     * fails to parse, leaves the defaults in place marked changed, so the next save writes them
     * out. A stored UI package whose path is not usable is dropped before the upgrade.
     */
    public static synchronized ApplicationProfile getApplicationProfile(Context context, boolean flag) {
        if (profile == null || flag) {
            ApplicationProfileStore.context = context;
            String jsonString = FileUtils.readText(new File(ProfilePaths.profileJsonFile(context)), "UTF-8");
            ApplicationProfile default1 = new ApplicationProfile();
            default1.setModelProfile(ProfileFactory.createModelProfile(ApplicationProfileStore.context));
            default1.setUserProfile(ProfileFactory.createUserProfile(ApplicationProfileStore.context));
            default1.setUiPackage(null);
            profile = default1;
            if (TextUtils.isEmpty(jsonString)) {
                profile.setChanged(true);
            } else {
                ApplicationProfile applicationProfile = ApplicationProfile.fromJSON(jsonString);
                if (applicationProfile == null) {
                    profile.setChanged(true);
                } else {
                    if (applicationProfile.getUiPackage() != null
                            && !FileUtils.isPathUsable(applicationProfile.getUiPackage().getPath())) {
                        applicationProfile.setUiPackage(null);
                    }
                    boolean upgrade = ApplicationProfile.upgrade(profile, applicationProfile);
                    profile = applicationProfile;
                    applicationProfile.setChanged(upgrade);
                }
            }
            // Favourite Bluetooth devices are cleared on every reload, whichever profile ends up
            // cached.
            profile.getUserProfile().setFavouriteBluetoothDevices(null);
            profile.getUiPackage();
        }
        return profile;
    }

    /**
     * Writes nothing and returns false when the profile is not marked changed.
     */
    public static synchronized boolean saveApplicationProfile(ApplicationProfile profile) {
        if (!profile.isChanged()) {
            return false;
        }
        String path = ProfilePaths.profileJsonFile(context);
        Date lastChangeTime = profile.getLastChangeTime();
        profile.setLastChangeTime(new Date());
        String text = profile.toString();
        boolean flag = FileUtils.writeString(path, text, "UTF-8", false);
        if (flag) {
            profile.setChanged(false);
            // the saved profile is the one the app goes on using
            ApplicationProfileStore.profile = profile;
        } else {
            // On a failed write the previous last-change time is restored and the changed flag
            // stays set, so a later call writes again.
            profile.setLastChangeTime(lastChangeTime);
        }
        return flag;
    }
}
