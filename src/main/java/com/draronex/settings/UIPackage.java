package com.draronex.settings;

import java.io.Serializable;

/**
 * The installed web UI package: read from the manifest.json of the package, with the folder it
 * was unpacked to; kept in the ApplicationProfile.
 */
public final class UIPackage implements Serializable {

    private String versionName;
    private String path;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
