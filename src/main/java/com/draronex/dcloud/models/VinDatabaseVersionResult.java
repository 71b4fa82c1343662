package com.draronex.dcloud.models;

/**
 * Latest VIN database: version and download url.
 */
public class VinDatabaseVersionResult implements java.io.Serializable {
    public String ver;
    public String url;
}
