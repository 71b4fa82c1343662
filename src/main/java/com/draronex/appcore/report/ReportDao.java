/*
 * Stores, reads, pages through and deletes diagnostic reports in the diag_report table through a
 * DiagnosticDao. A report's content column holds gzip-compressed JSON that is decoded into
 * ReportTempData whenever details are loaded. Inserting takes the trace file path from infoSetter,
 * and getReportDetail works from whatever model has been assigned to the report field. Listing
 * returns rows without content, except on IP819TP devices, where content is read again per row to
 * attach TPMS parameters.
 */
package com.draronex.appcore.report;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import app.backup.DiagnosticDao;
import app.files.FileUtils;
import app.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;

import service.BaseDatabaseService;
import app.db.DbOpenHelper;

public final class ReportDao {

    /**
     * Runs all raw SQL here; its openHelper is also used directly for the update in
     * updateRemarksAndContent.
     */
    public DiagnosticDao database;

    public boolean enabled;

    public final boolean insertReport(final DiagnosticReportModel report) {
        // Whatever trace_file the caller set is replaced by infoSetter.label, and cleared when
        // that path names no existing file, so the row never points at a missing trace.
        report.trace_file = this.infoSetter.label;
        if (!TextUtils.isEmpty(report.trace_file) && !new File(report.trace_file).exists()) {
            report.trace_file = null;
        }
        boolean success;
        try {
            // Empty text fields become SQL NULL, other text is quoted after escapeSql, booleans
            // are written as 1 or 0 (sawn true, synced false gives 1,0), and time is stored as
            // epoch milliseconds. content is the single ? bound as a parameter, so the compressed
            // bytes are not formatted into the SQL text. rep_guid is quoted unescaped, vehSysId
            // goes in unquoted, and remarks and the three attachments are always NULL.
            success = this.database.execute(String.format("INSERT INTO diag_report(rep_guid,category,vehicle,packagename,time,duration,sawn,synced,thirdsynced,state,content,trace_file,att_file1,att_file2,att_file3,remarks,pack_id,pack_ver,app_ver,ui_ver,model,bill_order,cust_name,cust_email,cust_tel,cust_addr,vehSysId,diag_path) VALUES('%s',%s,%s,%s,%s,%s,%s,%s,%s,%s,?,%s,NULL,NULL,NULL,NULL,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s);", new Object[] { report.rep_guid, TextUtils.isEmpty(report.category) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.category) + "'"), TextUtils.isEmpty(report.vehicle) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.vehicle) + "'"), TextUtils.isEmpty(report.packagename) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.packagename) + "'"), report.time.getTime(), report.duration, (report.sawn ? 1 : 0), (report.synced ? 1 : 0), (report.thirdsynced ? 1 : 0), TextUtils.isEmpty(report.state) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.state) + "'"), TextUtils.isEmpty(report.trace_file) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.trace_file) + "'"), TextUtils.isEmpty(report.pack_id) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.pack_id) + "'"), TextUtils.isEmpty(report.pack_ver) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.pack_ver) + "'"), TextUtils.isEmpty(report.app_ver) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.app_ver) + "'"), TextUtils.isEmpty(report.ui_ver) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.ui_ver) + "'"), TextUtils.isEmpty(report.model) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.model) + "'"), TextUtils.isEmpty(report.bill_order) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.bill_order) + "'"), TextUtils.isEmpty(report.cust_name) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.cust_name) + "'"), TextUtils.isEmpty(report.cust_email) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.cust_email) + "'"), TextUtils.isEmpty(report.cust_tel) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.cust_tel) + "'"), TextUtils.isEmpty(report.cust_addr) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.cust_addr) + "'"), (report.vehSysId == null) ? "NULL" : report.vehSysId, TextUtils.isEmpty(report.diag_path) ? "NULL" : ("'" + BaseDatabaseService.escapeSql(report.diag_path) + "'") }), new Object[] { report.content });
        } catch (Exception ex) {
            // Any failure, including a null time while building the arguments, makes the insert
            // report false.
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Source model for getReportDetail; it must be assigned before that call.
     */
    public DiagnosticReportModel report;
    /**
     * With no report set, both master and detail of the returned record stay null. detail is
     * decoded from the gzip JSON in content when it is non-empty; master is the model's copy with
     * its content cleared, so the report field itself keeps its bytes.
     */
    public final ReportDetailRecord getReportDetail() {
        final ReportDetailRecord reportDetailRecord = new ReportDetailRecord();
        if (this.report != null) {
            if (this.report.content != null && this.report.content.length > 0) {
                reportDetailRecord.detail = JSON.parseObject(DeviceUtils.gzipDecompressToString(this.report.content), ReportTempData.class);
            }
            (reportDetailRecord.master = this.report.copy()).content = null;
        }
        return reportDetailRecord;
    }

    public final ReportDetailRecord loadReportDetail(final int reportId, final boolean keepContent) {
        // A missing row yields null rather than an empty record.
        final DiagnosticReportModel queryReport = this.database.queryReport(reportId);
        if (queryReport == null) {
            return null;
        }
        ReportTempData reportTempData = null;
        if (queryReport.content != null && queryReport.content.length > 0) {
            reportTempData = JSON.parseObject(DeviceUtils.gzipDecompressToString(queryReport.content), ReportTempData.class);
        }
        // content is decoded before it is dropped, so detail is filled even when keepContent is
        // false.
        if (!keepContent) {
            queryReport.content = null;
        }
        // Null or empty remarks become "", so callers can use master.remarks without a null check.
        if (TextUtils.isEmpty(queryReport.remarks)) {
            queryReport.remarks = "";
        }
        final ReportDetailRecord reportDetailRecord = new ReportDetailRecord();
        reportDetailRecord.master = queryReport;
        reportDetailRecord.detail = reportTempData;
        return reportDetailRecord;
    }

    /**
     * Its label gives the trace file path recorded by insertReport.
     */
    public ReportInfoSetter infoSetter;

    /**
     * Writes remarks and content for one report_id with bound arguments; true only when at least
     * one row changed, false on no match or any exception.
     */
    public final boolean updateRemarksAndContent(final byte[] content, final String remarks, final int reportId) {
        final ContentValues values = new ContentValues();
        values.put("remarks", remarks);
        values.put("content", content);
        final String[] whereArgs = { "" + reportId };
        final SQLiteOpenHelper openHelper = (DbOpenHelper) this.database.openHelper;
        boolean updated = false;
        try {
            final SQLiteDatabase db = openHelper.getReadableDatabase();
            if (!db.isOpen()) {
                openHelper.onOpen(db);
            }
            if (db.update("diag_report", values, "report_id=?", whereArgs) > 0) {
                updated = true;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return updated;
    }

    /**
     * Returns the report_id of the first row with this guid, or -1 when nothing matches or no
     * cursor is returned.
     */
    public final int findReportIdByGuid(final String guid) {
        final Cursor cursor = this.database.rawQuery("SELECT report_id FROM diag_report WHERE rep_guid='" + guid + "';");
        int reportId = -1;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                reportId = cursor.getInt(0);
            }
            cursor.close();
        }
        return reportId;
    }

    public final SearchResult searchReports(String where, final int pageIndex, final int pageSize, final boolean excludeVinScan) {
        // The VINSCAN exclusion is ANDed onto any caller filter, or used alone when there is none.
        if (excludeVinScan) {
            if (!TextUtils.isEmpty(where)) {
                where = where + " AND category<>'VINSCAN'";
            } else {
                where = "category<>'VINSCAN'";
            }
        }
        final String whereClause = TextUtils.isEmpty(where) ? "" : "WHERE " + where;
        // The list leaves out content, so paging does not load the compressed blobs.
        String columns = "report_id,rep_guid,category,vehicle,packagename,time,duration,sawn,synced,thirdsynced,state,trace_file,att_file1,att_file2,att_file3,remarks,pack_id,pack_ver,app_ver,ui_ver,model,vehSysId,diag_path,cust_name";
        if (TextUtils.isEmpty(columns)) {
            columns = "*";
        }
        int total;
        Cursor countCursor = null;
        try {
            // Counting first gives the total for paging and lets the page query be skipped when
            // nothing matches; a failed count is treated as zero.
            countCursor = this.database.rawQuery("SELECT COUNT(*) FROM diag_report " + whereClause + ";");
            if (countCursor.getCount() > 0) {
                countCursor.moveToNext();
                total = countCursor.getInt(0);
            } else {
                total = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            total = 0;
        } finally {
            if (countCursor != null) {
                countCursor.close();
            }
        }
        final ArrayList<DiagnosticReportModel> diagnosticReports = new ArrayList<DiagnosticReportModel>();
        if (total > 0) {
            // pageIndex is zero-based: pageIndex 2 with pageSize 20 gives LIMIT 20 OFFSET 40, the
            // 41st to 60th rows by newest time first.
            final String query = "SELECT " + columns + " FROM diag_report " + whereClause + " ORDER BY time DESC LIMIT " + pageSize + " OFFSET " + (pageIndex * pageSize) + ";";
            Cursor listCursor = null;
            try {
                listCursor = this.database.rawQuery(query);
                if (listCursor != null) {
                    while (listCursor.moveToNext()) {
                        // A failure partway through keeps the rows already read.
                        diagnosticReports.add(DiagnosticDao.readDiagnosticReport(listCursor));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (listCursor != null) {
                try {
                    listCursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        final SearchResult result = new SearchResult();
        final int size = diagnosticReports.size();
        // data is always an array, empty when nothing was read, and total can exceed its length
        // because it counts every match, not just this page.
        result.setData(new DiagnosticReportModel[size]);
        if (size > 0) {
            diagnosticReports.toArray((DiagnosticReportModel[]) result.getData());
        }
        result.setPageIndex(pageIndex);
        result.setPageSize(pageSize);
        result.setTotal(total);
        // On IP819TP devices each listed report also carries the TPMS run parameters from its stored content.
        if (DeviceCompat.getModel(AppContextProvider.getContext()).equalsIgnoreCase("IP819TP") && result.getData() != null) {
            final DiagnosticReportModel[] reports = (DiagnosticReportModel[]) result.getData();
            for (int i = 0; i < reports.length; i++) {
                // One extra query per listed report, since the page query did not select content.
                final Cursor contentCursor = this.database.rawQuery("SELECT content FROM diag_report WHERE report_id=" + reports[i].reportId + ";");
                ReportTempData reportTempData = null;
                if (contentCursor != null) {
                    int columnIndex;
                    byte[] blob;
                    // Only a row with a non-empty content blob is decoded; otherwise the report
                    // keeps its TPMSRunParameter unchanged.
                    if (contentCursor.moveToNext() && (columnIndex = contentCursor.getColumnIndex("content")) > -1
                            && (blob = contentCursor.getBlob(columnIndex)) != null && blob.length > 0) {
                        reportTempData = JSON.parseObject(DeviceUtils.gzipDecompressToString(blob), ReportTempData.class);
                    }
                    contentCursor.close();
                }
                if (reportTempData != null) {
                    reports[i].TPMSRunParameter = reportTempData.getTPMSRunParameter();
                }
            }
        }
        return result;
    }

    public final boolean deleteReport(final DiagnosticReportModel diagnosticReportModel) {
        // The trace and attachment files are deleted before the row, and stay deleted even if the
        // SQL delete then fails.
        if (!TextUtils.isEmpty(diagnosticReportModel.trace_file)) {
            FileUtils.deleteFile(diagnosticReportModel.trace_file);
        }
        if (!TextUtils.isEmpty(diagnosticReportModel.att_file1)) {
            FileUtils.deleteFile(diagnosticReportModel.att_file1);
        }
        if (!TextUtils.isEmpty(diagnosticReportModel.att_file2)) {
            FileUtils.deleteFile(diagnosticReportModel.att_file2);
        }
        if (!TextUtils.isEmpty(diagnosticReportModel.att_file3)) {
            FileUtils.deleteFile(diagnosticReportModel.att_file3);
        }
        // The result reports only the row delete, not whether the files were removed.
        return this.database.execute("DELETE FROM diag_report WHERE report_id=" + diagnosticReportModel.reportId + ";", null);
    }
}
