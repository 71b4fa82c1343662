package com.draronex.appcore.diagnosis.message;

import com.draronex.dcloud.models.DiagnosticReport;

import java.io.Serializable;

/**
 * One module of an auto-scan report: its name and trouble codes.
 */
public class AutoScanModule implements Serializable {
    public String ModuleName;
    public DiagnosticReport.VehicleTroubleCode[] TroubleCode;
}
