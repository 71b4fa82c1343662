package com.peldatix;

import com.draronex.appcore.DiagnosticRunner;

import org.json.JSONArray;
import org.json.JSONObject;

// Async task for diagnostic command execution
public final class CommandTask implements Runnable {

  public final JSONArray args;

  public final int mode;

  public CommandTask(JSONArray args, int mode) {
    this.mode = mode;
    this.args = args;
  }

  @Override
  public final void run() {
    // Dispatch based on mode
    switch (this.mode) {
      // Mode 0: checkPackageInfo(package_name)
      case 0:
        // Extract first argument
        String packageName = JsonHelper.getStringAt(this.args, 0);
        // Execute package check
        DiagnosticRunner runner =
            DiagnosticApplicationPlugin.applicationContext.diagnosisRunner;
        runner.checkPackageInfo(packageName);
        break;
      case 1:
        // Mode 1: requestData(key, params)
        // Parse first JSON object from args
        JSONObject json = JsonHelper.getFirstJsonObjectSafe(this.args);
        // Extract key field
        int key = JsonHelper.getIntValue("key", json);
        // Extract params array
        int[] params = JsonHelper.getIntArray("params", json);
        // Execute diagnostic request
        DiagnosticRunner runner1 =
            DiagnosticApplicationPlugin.applicationContext.diagnosisRunner;
        runner1.sendDataRequest(key, params);
        break;
      default:
        // Default: requestData(pt, key, params)
        // Parse first JSON object from args
        JSONObject json2 = JsonHelper.getFirstJsonObjectSafe(this.args);
        // Extract pt (protocol type) field
        int pt = JsonHelper.getIntValue("pt", json2);
        // Extract key field
        int key2 = JsonHelper.getIntValue("key", json2);
        // Extract params array
        int[] params2 = JsonHelper.getIntArray("params", json2);
        // Execute diagnostic request
        DiagnosticRunner runner2 =
            DiagnosticApplicationPlugin.applicationContext.diagnosisRunner;
        runner2.sendRequestWithCode(pt, key2, params2);
    }
  }
}
