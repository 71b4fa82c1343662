package com.draronex.dcloud.models;

/**
 * Query of the device UI settings.
 */
public class GetUIInfoParameter extends PadCloudUpgradeWebServiceParameter implements java.io.Serializable {
    public String ProductSN;
    public long Timestamp;
}
