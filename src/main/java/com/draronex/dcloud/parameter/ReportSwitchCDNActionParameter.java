package com.draronex.dcloud.parameter;

/**
 * Report of a switch from one download CDN to another.
 */
public class ReportSwitchCDNActionParameter extends BaseParameter implements java.io.Serializable {
    public String From;
    public String To;
    public String Remark;
}
