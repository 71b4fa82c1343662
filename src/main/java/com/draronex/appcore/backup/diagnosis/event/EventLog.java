/*
 * Header of a diagnosis event log with app, package, VCI, device and OS version fields plus the
 * list of its events; DiagEventDatabase.readLog fills the header and saveEventLog writes it to
 * "<Guid>.json".
 */
package com.draronex.appcore.backup.diagnosis.event;

import com.draronex.dcloud.parameter.BaseParameter;

import java.util.LinkedList;

public final class EventLog extends BaseParameter {
    public LinkedList<EventItem> Items;
    public String AppVersion;
    public String AppVersionCode;
    public String DeviceName;
    public String DeviceSN;
    public String Guid;
    public String LogGuid;
    public String OSVersion;
    public String PkgID;
    public String PkgVersion;
    public String PlatVersion;
    public long Timestamp;
    public String UIVersion;
    public String VciType;
    public String VciVersion;

}
