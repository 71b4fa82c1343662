/*
 * Resolves a list of storage keys to directory paths and returns them as a JSON string array
 * through the Cordova callback, one entry per key in input order. Unknown keys, and external
 * storage that is not mounted, yield "", so positions stay aligned with the request. An empty
 * request returns "[]".
 */
package com.peldatix;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;

import R.StringHelper;
import app.diagnosis.storage.CsvRecordPaths;
import app.diagnosis.storage.DiagnosisPaths;
import app.diagnosis.storage.ReportPaths;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public final class StoragePathQuery implements Runnable {
   public final DiagnosticApplicationPlugin plugin;
   public final String[] paths;
   public final CallbackContext callback;

   public StoragePathQuery(DiagnosticApplicationPlugin plugin, String[] paths, CallbackContext callback) {
      this.plugin = plugin;
      this.paths = paths;
      this.callback = callback;
   }

   @Override
   public final void run() {
      DiagnosticApplicationPlugin plugin = this.plugin;
      Context activity = plugin.myCordova.getActivity();
      plugin.myApplication.config.getClass();
      String[] paths = this.paths;
      if(paths.length != 0) {
         ArrayList list = new ArrayList();
         int length = paths.length;

         for(int i = 0; i < length; ++i) {
            String key = paths[i];
            switch(key) {
            case "STORAGE_DATA_STREAM_RECORDS":
               list.add(CsvRecordPaths.cdsRecordsDir(activity));
               break;
            case "STORAGE_EXTERNAL":
               // Only the "mounted" state counts; read-only or removed storage gives "".
               if("mounted".equals(Environment.getExternalStorageState())) {
                  list.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                  break;
               }

               list.add("");
               break;
            case "STORAGE_DIAGNOSIS":
               // The diagnosis root is the vehicles directory with "/Vehicles" removed.
               // String.replace removes every occurrence, not just the trailing one.
               list.add(DiagnosisPaths.vehiclesDir(activity).replace("/Vehicles", ""));
               break;
            case "STORAGE_REPORT_PDF":
               list.add(ReportPaths.reportsDir(activity));
               break;
            case "STORAGE_INTERNAL":
               list.add(activity.getFilesDir().getPath());
               break;
            case "STORAGE_APPFILE":
               // "Diagnosis" folder next to the diagnosis root
               String diagnosisDir = DiagnosisPaths.vehiclesDir(activity).replace("/Vehicles", "");
               String parent = (new File(diagnosisDir)).getParent();
               String separator = File.separator;
               // A separator is added only when one is missing, so a root parent such as "/" does
               // not become "//".
               if(!parent.endsWith(separator)) {
                  parent = StringHelper.concat(parent, separator);
               }

               list.add(parent + "Diagnosis");
               break;
            case "STORAGE_VEHICLES":
               list.add(DiagnosisPaths.vehiclesDir(activity));
               break;
            default:
               list.add("");
               break;
            }
         }

         paths = new String[list.size()];
         list.toArray(paths);
         list.clear();
      }

      String json = paths.length > 0 ? JSON.toJSONString(paths) : "[]";
      PluginResult result = new PluginResult(PluginResult.Status.OK, json);
      // Keep-callback false closes the callback after this single result.
      result.setKeepCallback(false);
      this.callback.sendPluginResult(result);
   }
}
