package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 106: the report values the user may edit before the report is saved.
 */
public class ReportMessage implements Serializable {
    public int errorCode;
    public String errorText;
    public String reportName;
    public String vehicleName;
    public String vehicleYear;
    public String vehicleNumber;
    public String vin;
    public String mileage;
    public String unit;
}
