package com.draronex.dcloud.models;

/**
 * Latest web UI package: version and download url.
 */
public class UIVersionModel implements java.io.Serializable {
    public String ver;
    public String url;
}
