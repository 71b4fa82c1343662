package com.draronex.dcloud.parameter;

/**
 * Report of the diagnosis events exported to EventPath.
 */
public class ReportDiagnosticEventParameter extends BaseParameter implements java.io.Serializable {
    public int Version;
    public String Guid;
    public String EventPath;
    public String SerialNo;
    public String DeviceModel;
    public long Timestamp;
}
