/*
 * Bundles a DiagnosticApplicationPlugin with an integer index so that any of 27 no-argument plugin
 * routines can be passed around as a single Runnable type. The constructor fixes both values.
 * run() switches on the index and calls the matching static routine with the plugin, so the index
 * the caller passes decides what runs.
 */
package com.peldatix;

public final class PluginActionTask implements Runnable {
    /**
     * Indices 0 to 25 select a specific routine. Every other value, including negatives, falls to
     * the default branch.
     */
    public final int taskId;
    /**
     * Passed as the only argument to the chosen routine; the task holds no other state.
     */
    public final DiagnosticApplicationPlugin plugin;

    /**
     * Nothing validates i, so an out-of-range value is not rejected but runs the default routine.
     */
    public PluginActionTask(DiagnosticApplicationPlugin plugin, int i) {
        this.taskId = i;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        // Each run executes exactly one routine and returns. Running the same task object again
        // repeats that routine.
        switch (this.taskId) {
            case 0:
                DiagnosticApplicationPlugin.runStopDataStreamRecord(this.plugin);
                break;
            case 1:
                DiagnosticApplicationPlugin.pauseDataStreamPlay2(this.plugin);
                break;
            case 2:
                DiagnosticApplicationPlugin.runStartSelfTest(this.plugin);
                break;
            case 3:
                DiagnosticApplicationPlugin.runGetBoundBluetoothAsync(this.plugin);
                break;
            case 4:
                DiagnosticApplicationPlugin.invokeOpenWechatMiniProgram(this.plugin);
                break;
            case 5:
                DiagnosticApplicationPlugin.runPendingAction(this.plugin);
                break;
            case 6:
                DiagnosticApplicationPlugin.runEnableBluetooth(this.plugin);
                break;
            case 7:
                DiagnosticApplicationPlugin.invokeCloseWifiSystem(this.plugin);
                break;
            case 8:
                DiagnosticApplicationPlugin.runStartDataStreamRecord(this.plugin);
                break;
            case 9:
                DiagnosticApplicationPlugin.runInstallEmbededVinDatabase(this.plugin);
                break;
            case 10:
                DiagnosticApplicationPlugin.runVCIInfo(this.plugin);
                break;
            case 11:
                DiagnosticApplicationPlugin.runQueuedAction(this.plugin);
                break;
            case 12:
                DiagnosticApplicationPlugin.runStopDataStreamPlay(this.plugin);
                break;
            case 13:
                DiagnosticApplicationPlugin.runDeferredAction(this.plugin);
                break;
            case 14:
                DiagnosticApplicationPlugin.runGetAppUpdateInfo(this.plugin);
                break;
            case 15:
                DiagnosticApplicationPlugin.resumeDataStreamPlay2(this.plugin);
                break;
            case 16:
                DiagnosticApplicationPlugin.runStopScanBluetoothDevices(this.plugin);
                break;
            case 17:
                DiagnosticApplicationPlugin.runUpgradeVciBluetoothFirmware(this.plugin);
                break;
            case 18:
                DiagnosticApplicationPlugin.runGetMaintainDoc(this.plugin);
                break;
            case 19:
                DiagnosticApplicationPlugin.runOpenWifiSystem(this.plugin);
                break;
            case 20:
                DiagnosticApplicationPlugin.runPermissionStatement(this.plugin);
                break;
            case 21:
                DiagnosticApplicationPlugin.runStopDataStreamExport(this.plugin);
                break;
            case 22:
                DiagnosticApplicationPlugin.runGetAdasActivationStatus(this.plugin);
                break;
            case 23:
                DiagnosticApplicationPlugin.runRepairListTask(this.plugin);
                break;
            case 24:
                DiagnosticApplicationPlugin.runCheckUpdateVersionInfo(this.plugin);
                break;
            case 25:
                DiagnosticApplicationPlugin.runScheduledAction(this.plugin);
                break;
            // The Bluetooth profile routine has no explicit index. Any value outside 0 to 25
            // reaches it, for example 26 or -1.
            default:
                DiagnosticApplicationPlugin.runSetApplicationProfileBluetooth(this.plugin);
                break;
        }
    }
}
