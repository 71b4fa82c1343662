/*
 * Caches one VCIProfile read from the DES-encrypted hotvci.json and writes updates back to it.
 * getVciProfile loads the file once and then returns the cache; saveVciProfile replaces the cache
 * only after the encrypted write succeeds.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.draronex.dcloud.CryptoUtils;
import com.draronex.diagnostic.framework.AppContextProvider;

import app.diagnosis.storage.ProfilePaths;
import app.files.FileUtils;

import java.io.File;

public final class VciProfileStore {
    public static VCIProfile profile;

    /**
     * Returns null when the file is empty, decrypts to nothing or any exception occurs, and tries
     * the read again on each call while nothing is cached.
     */
    public static synchronized VCIProfile getVciProfile() {
        if (profile != null) {
            return profile;
        }
        try {
            String path = ProfilePaths.profileFile(AppContextProvider.getContext(), "hotvci.json");
            String text = FileUtils.readText(new File(path), "UTF-8");
            if (TextUtils.isEmpty(text)) {
                return profile;
            }
            String decryptDes = CryptoUtils.decryptDes(text);
            if (TextUtils.isEmpty(decryptDes)) {
                return profile;
            }
            VCIProfile fromJson = VCIProfile.fromJson(decryptDes);
            profile = fromJson;
            return fromJson;
        } catch (Exception ignored) {
            return profile;
        }
    }

    /**
     * An empty encryption result returns before writing, and exceptions are swallowed; in both
     * cases the cache keeps its previous profile.
     */
    public static synchronized void saveVciProfile(VCIProfile profile) {
        try {
            String path = ProfilePaths.profileFile(AppContextProvider.getContext(), "hotvci.json");
            String profileJson = CryptoUtils.encryptDes(profile.toString());
            if (TextUtils.isEmpty(profileJson)) {
                return;
            }
            if (FileUtils.writeString(path, profileJson, "UTF-8", false)) {
                VciProfileStore.profile = profile;
            }
        } catch (Exception ignored) {

        }
    }
}
