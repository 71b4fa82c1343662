package com.draronex.appcore.report;

import com.draronex.appcore.database.DiagnosticReportModel;

/**
 * A stored report for the UI: its row (master, without the content blob unless asked for) and the
 * report data unpacked from that content (detail).
 */
public final class ReportDetailRecord {
    public DiagnosticReportModel master;
    public ReportTempData detail;
}
