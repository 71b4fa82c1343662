package com.draronex.appcore.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.CloudCore;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.SettingsStore;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The plugin's report actions on the report store of the running core. */
@RunWith(RobolectricTestRunner.class)
public class ReportActionsTest {

    AppCore core;

    @After
    public void tearDown() {
        CloudCore.release(core);
    }

    @Test
    public void reportIsStoredFoundUpdatedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationProfileStore.profile = null;
        ModelProfile profile = SettingsStore.getInstance(context).getModelProfile();
        profile.setTryoutTimes(10);
        profile.setProdMacro(1);
        ApplicationProfileStore.context = context;
        SettingsStore.save();
        core = new AppCore(((DiagnosticApplication) context).settings);
        core.initialize();
        DiagnosticApplicationPlugin.applicationContext = core;
        List<JSONObject> events = new ArrayList<>();
        DiagnosticApplicationPlugin plugin = new DiagnosticApplicationPlugin();
        plugin.eventCallbackContext = new CallbackContext("events", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                events.add(JSON.parseObject(result.getStrMessage()));
            }
        };

        JSONObject report = new JSONObject();
        report.put("rep_guid", "G-1");
        report.put("category", "DIAG");
        report.put("vehicle", "Demo car");
        report.put("time", 1700000000000L);
        report.put("remarks", "first");
        DiagnosticApplicationPlugin.invokeSaveAutoScanReport(plugin, new JSONArray().put(report.toJSONString()));
        assertEquals(Boolean.TRUE, events.get(0).get("data"));

        DiagnosticApplicationPlugin.invokeGetDiagReports(plugin, new JSONArray("[\"category='DIAG'\",0,20,true]"));
        JSONObject found = events.get(1).getJSONObject("data");
        assertEquals(1, found.getIntValue("total"));
        DiagnosticReportModel stored = found.getJSONArray("data").getObject(0, DiagnosticReportModel.class);
        assertEquals("Demo car", stored.vehicle);
        assertEquals(stored.reportId, core.appComponents.dbHolder.reportDao.findReportIdByGuid("G-1"));

        JSONObject update = new JSONObject();
        update.put("reportId", stored.reportId);
        update.put("remarks", "checked");
        DiagnosticApplicationPlugin.runUpdateDiagReportEx(plugin, new JSONArray().put(update.toJSONString()));
        assertEquals(Boolean.TRUE, events.get(2).get("data"));
        ReportDetailRecord detail = core.appComponents.dbHolder.reportDao.loadReportDetail(stored.reportId, false);
        assertEquals("checked", detail.master.remarks);

        // the VIN-scan reports stay out of a search that excludes them
        report.put("rep_guid", "G-2");
        report.put("category", "VINSCAN");
        DiagnosticApplicationPlugin.invokeSaveAutoScanReport(plugin, new JSONArray().put(report.toJSONString()));
        DiagnosticApplicationPlugin.invokeGetDiagReports(plugin, new JSONArray("[\"\",0,20,true]"));
        assertEquals(1, events.get(4).getJSONObject("data").getIntValue("total"));

        // a content stored as the recorder stores it (gzip JSON) reads back; an unknown report is not updated
        update.put("content", "{\"vin\":\"LSVAA4182E2000001\"}");
        DiagnosticApplicationPlugin.runUpdateDiagReportEx(plugin, new JSONArray().put(update.toJSONString()));
        assertEquals(Boolean.TRUE, events.get(5).get("data"));
        assertEquals("LSVAA4182E2000001", core.appComponents.dbHolder.reportDao.loadReportDetail(stored.reportId, false).detail.getVin());
        update.put("reportId", 99999);
        DiagnosticApplicationPlugin.runUpdateDiagReportEx(plugin, new JSONArray().put(update.toJSONString()));
        assertEquals(Boolean.FALSE, events.get(6).get("data"));

        assertTrue(core.appComponents.dbHolder.reportDao.deleteReport(stored));
        assertEquals(-1, core.appComponents.dbHolder.reportDao.findReportIdByGuid("G-1"));
    }
}
