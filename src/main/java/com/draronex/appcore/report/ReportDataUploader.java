package com.draronex.appcore.report;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.framework.HandlerMachine;

import java.io.File;

import app.diagnostics.DiagnosticsUploader;

/**
 * Uploads the diagnosis logs of the reports not yet synced (diag_report.synced = 0) to the cloud
 * log store; a report whose trace file went up is marked synced. Message 1990 runs one pass.
 */
public final class ReportDataUploader extends HandlerMachine {

    public static final int MSG_UPLOAD = 1990;

    public final String tag = "ReportDataUploader";
    public final AppCore appCore;

    public ReportDataUploader(AppCore appCore) {
        super("ReportDataUploader");
        this.appCore = appCore;
    }

    /** Posts the message after delayMillis, starting the machine first; one such message at a time. */
    public final void scheduleMessage(int what, long delayMillis) {
        if (!running.get()) {
            start();
        }
        Handler handler = getHandlerOrNull();
        if (handler != null && !handler.hasMessages(what)) {
            handler.sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what != MSG_UPLOAD) {
            return;
        }
        if (appCore.session == null || !appCore.session.hasValidSession()) {
            Log.i(tag, "upload skipped. (No session)");
            return;
        }
        Cursor cursor = null;
        try {
            cursor = openHelper.getReadableDatabase().rawQuery(
                    "SELECT report_id, packagename, trace_file FROM diag_report WHERE synced = 0 AND trace_file IS NOT NULL", null);
            while (cursor.moveToNext()) {
                int reportId = cursor.getInt(0);
                String packageName = cursor.getString(1);
                String traceFile = cursor.getString(2);
                if (TextUtils.isEmpty(traceFile) || !new File(traceFile).isFile()) {
                    continue;
                }
                String type = "LXH_VINSCAN".equals(packageName) ? "VINSCAN" : "DIAGNOSE";
                String remotePath = DiagnosticsUploader.upload(type, traceFile);
                if (TextUtils.isEmpty(remotePath)) {
                    Log.i(tag, "upload fail => " + traceFile);
                    continue;
                }
                execute("UPDATE diag_report SET synced = 1 WHERE report_id = ?", new Object[]{reportId});
                Log.i(tag, "upload success => " + remotePath);
            }
        } catch (Exception e) {
            Log.e(tag, "upload error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
