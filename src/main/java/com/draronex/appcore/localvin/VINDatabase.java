package com.draronex.appcore.localvin;

/**
 * An installed local VIN database: the folder it stands in and the version read from its version
 * file.
 */
public final class VINDatabase {

    private String path;
    private String version;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
