/*
 * Packs a plugin, a Cordova CallbackContext and a JSONArray of arguments into a Runnable. run()
 * picks one of six static plugin routines by taskId and passes all three along, so the routine can
 * read the arguments and answer through the callback.
 */
package com.peldatix;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class PluginCallbackTask implements Runnable {
    public final int taskId;
    public final DiagnosticApplicationPlugin plugin;
    public final CallbackContext callback;
    public final JSONArray args;

    /**
     * The three-argument form always sets taskId 3, so it runs runPrepareLocalUiPackage. Its
     * parameter order, callback before arguments, differs from the four-argument constructor.
     */
    public PluginCallbackTask(DiagnosticApplicationPlugin plugin, CallbackContext callbackContext, JSONArray jsonArray) {
        this.taskId = 3;
        this.plugin = plugin;
        this.callback = callbackContext;
        this.args = jsonArray;
    }

    public PluginCallbackTask(DiagnosticApplicationPlugin plugin, JSONArray jsonArray, CallbackContext callbackContext, int i) {
        this.taskId = i;
        this.plugin = plugin;
        this.args = jsonArray;
        this.callback = callbackContext;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                DiagnosticApplicationPlugin.runActivateSubscriptionService(this.plugin, this.callback, this.args);
                break;
            case 1:
                DiagnosticApplicationPlugin.runRemoveThirdPartyAccount(this.plugin, this.callback, this.args);
                break;
            case 2:
                DiagnosticApplicationPlugin.runFindVehicleByVin(this.plugin, this.callback, this.args);
                break;
            case 3:
                DiagnosticApplicationPlugin.runPrepareLocalUiPackage(this.plugin, this.callback, this.args);
                break;
            case 4:
                DiagnosticApplicationPlugin.runCallbackRequest(this.plugin, this.callback, this.args);
                break;
            // Any taskId outside 0 to 4 deletes CSV file paths through this default branch.
            default:
                DiagnosticApplicationPlugin.invokeDeleteCsvFilePaths(this.plugin, this.callback, this.args);
                break;
        }
    }
}
