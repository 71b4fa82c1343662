package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * A package patch: file name, folder url and MD5 of the file, and the versions it goes between.
 */
public class PartialUpdateResult implements Serializable {
    private String name;
    private String url;
    private String mD5;
    private String originVersion;
    private String destVersion;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getmD5() {
        return mD5;
    }

    public void setmD5(String mD5) {
        this.mD5 = mD5;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public String getDestVersion() {
        return destVersion;
    }

    public void setDestVersion(String destVersion) {
        this.destVersion = destVersion;
    }
}
