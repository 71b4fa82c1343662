package com.draronex.dcloud.models;

/**
 * Product manual download.
 */
public class ProductManualResult implements java.io.Serializable {
    public String downloadUrl;
}
