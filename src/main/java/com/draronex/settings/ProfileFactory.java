package com.draronex.settings;

import android.content.Context;

import com.draronex.diagnostic.framework.DeviceCompat;

import java.util.Locale;

/**
 * The profiles a new installation starts with, before profile.json exists; what the stored
 * profile holds is merged over them (see ApplicationProfile.upgrade).
 */
public final class ProfileFactory {

    private ProfileFactory() {
    }

    /**
     * The product settings come from the stored or synced profile: the stored model profile (so
     * that ModelProfile.upgrade, where this side wins, keeps them), else the defaults of a new
     * installation: product number 1 and 10 diagnosis tries before activation.
     */
    public static ModelProfile createModelProfile(Context context) {
        ApplicationProfile stored = ApplicationProfile.fromJSON(
                app.files.FileUtils.readText(new java.io.File(app.diagnosis.storage.ProfilePaths.profileJsonFile(context)), "UTF-8"));
        ModelProfile profile = stored != null && stored.getModelProfile() != null ? stored.getModelProfile() : new ModelProfile();
        if (profile.getProdMacro() == null) {
            profile.setProdMacro(1);
        }
        if (profile.getTryoutTimes() == null) {
            profile.setTryoutTimes(10);
        }
        profile.setChanged(true);
        return profile;
    }

    /** The device's serial number, the culture of the device locale (e.g. "en-US") and metric units. */
    public static UserProfile createUserProfile(Context context) {
        UserProfile profile = new UserProfile();
        profile.setSerialNo(DeviceCompat.getSerialNo(context));
        profile.setCulture(Locale.getDefault().toLanguageTag());
        profile.setUnit(UserProfile.UNIT_METRIC);
        profile.setChanged(true);
        return profile;
    }
}
