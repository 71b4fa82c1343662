/*
 * Packs a plugin and a JSONArray of call arguments into a Runnable. run() uses the integer taskId
 * to call one of 25 static DiagnosticApplicationPlugin routines with both values. Unlike the
 * callback variant this task carries no CallbackContext, so the routines reached here receive no
 * callback object.
 */
package com.peldatix;

import org.json.JSONArray;

public final class PluginJsonTask implements Runnable {
    /**
     * Values 0 to 23 choose a routine explicitly; any other value runs runUploadVin.
     */
    public final int taskId;
    /**
     * The plugin instance is the first argument of every routine called from run.
     */
    public final DiagnosticApplicationPlugin plugin;
    /**
     * Passed unchanged to the routine, which does its own parsing. A null array is not rejected
     * here.
     */
    public final JSONArray args;

    /**
     * The index comes last, after the arguments, and nothing checks its range.
     */
    public PluginJsonTask(DiagnosticApplicationPlugin plugin, JSONArray jsonArray, int i) {
        this.taskId = i;
        this.plugin = plugin;
        this.args = jsonArray;
    }

    @Override
    public final void run() {
        // A single routine runs per call. Its unchecked exceptions propagate out of run to
        // whatever executes the task.
        switch (this.taskId) {
            case 0:
                DiagnosticApplicationPlugin.runDownloadBraleViaFile(this.plugin, this.args);
                break;
            case 1:
                DiagnosticApplicationPlugin.runRemoveStorageNode(this.plugin, this.args);
                break;
            case 2:
                DiagnosticApplicationPlugin.runCommitFeedBackInfo(this.plugin, this.args);
                break;
            case 3:
                DiagnosticApplicationPlugin.runPendingRequest(this.plugin, this.args);
                break;
            case 4:
                DiagnosticApplicationPlugin.invokeCopyStorageNode(this.plugin, this.args);
                break;
            case 5:
                DiagnosticApplicationPlugin.runStartScanBluetoothDevices(this.plugin, this.args);
                break;
            case 6:
                DiagnosticApplicationPlugin.runListBraleViaFile(this.plugin, this.args);
                break;
            case 7:
                DiagnosticApplicationPlugin.runUpdateDiagReportEx(this.plugin, this.args);
                break;
            case 8:
                DiagnosticApplicationPlugin.runOpenApp(this.plugin, this.args);
                break;
            case 9:
                DiagnosticApplicationPlugin.runConnectWifi(this.plugin, this.args);
                break;
            case 10:
                DiagnosticApplicationPlugin.runShareFileToWechat(this.plugin, this.args);
                break;
            case 11:
                DiagnosticApplicationPlugin.runQueuedRequest(this.plugin, this.args);
                break;
            case 12:
                DiagnosticApplicationPlugin.invokeGetDiagReports(this.plugin, this.args);
                break;
            case 13:
                DiagnosticApplicationPlugin.runTopologyFaultCode(this.plugin, this.args);
                break;
            case 14:
                DiagnosticApplicationPlugin.invokeRepairChildTable(this.plugin, this.args);
                break;
            case 15:
                DiagnosticApplicationPlugin.runInstallMasterApp(this.plugin, this.args);
                break;
            case 16:
                DiagnosticApplicationPlugin.runBindBluetoothDevice(this.plugin, this.args);
                break;
            case 17:
                DiagnosticApplicationPlugin.runActivateAdas(this.plugin, this.args);
                break;
            case 18:
                DiagnosticApplicationPlugin.runSetWifiState(this.plugin, this.args);
                break;
            case 19:
                DiagnosticApplicationPlugin.invokeDownloadCancel(this.plugin, this.args);
                break;
            case 20:
                DiagnosticApplicationPlugin.runExpertLoginType(this.plugin, this.args);
                break;
            case 21:
                DiagnosticApplicationPlugin.invokeSaveAutoScanReport(this.plugin, this.args);
                break;
            case 22:
                DiagnosticApplicationPlugin.runAppendBpicUrl(this.plugin, this.args);
                break;
            case 23:
                DiagnosticApplicationPlugin.runDownload(this.plugin, this.args);
                break;
            // Uploading the VIN has no index of its own. 24, -1 or any other unmatched value
            // reaches it.
            default:
                DiagnosticApplicationPlugin.runUploadVin(this.plugin, this.args);
                break;
        }
    }
}
