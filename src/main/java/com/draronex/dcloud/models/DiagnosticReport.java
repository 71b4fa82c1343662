package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Parts of a diagnosis report: who made it, where, the ECU information and the trouble codes.
 */
public class DiagnosticReport implements Serializable {

    public static class ClientInfo implements Serializable {
        public String OrgId;
        public String SerialNo;
        public String UserName;
        public String Workstation;
    }

    public static class Location implements Serializable {
        public String addr;
        public String aoi;
        public String poi;
        public double lat;
        public double lon;
    }

    public static class NameValuePair implements Serializable {
        public String Name;
        public String Value;
    }

    public static class VehicleTroubleCode implements Serializable {
        public String Code;
        public String Text;
        public String Stat;
    }
}
