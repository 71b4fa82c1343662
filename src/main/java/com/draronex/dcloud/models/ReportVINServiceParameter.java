package com.draronex.dcloud.models;

/**
 * Report of a scanned VIN, with the picture of it.
 */
public class ReportVINServiceParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
    public String vin;
    public String vinpic;
}
