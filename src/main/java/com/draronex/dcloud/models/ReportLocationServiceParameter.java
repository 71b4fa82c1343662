package com.draronex.dcloud.models;

/**
 * Report of the device position.
 */
public class ReportLocationServiceParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
    public String Position;
}
