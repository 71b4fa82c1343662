/*
 * Runs one of seven parameterless DiagnosticApplicationPlugin static procedures on a worker
 * thread, chosen only by index.
 */
package com.peldatix;

public final class PluginTaskRunner implements Runnable {
    // mark the index of the proc
    public final int index;

    public PluginTaskRunner(int procIndex) {
        this.index = procIndex;
    }

    @Override
    public final void run() {
        // Indexes 0 to 5 each map to one procedure; 6, and any value outside 0 to 6, runs
        // runRefreshSubscriptionService.
        switch (index) {
            case 0:
                DiagnosticApplicationPlugin.runGetPermissionsSet();
                return;

            case 1:
                DiagnosticApplicationPlugin.invokeForceStop();
                return;

            case 2:
                DiagnosticApplicationPlugin.runGetDiagPath();
                return;

            case 3:
                DiagnosticApplicationPlugin.runDeferredAction();
                return;

            case 4:
                DiagnosticApplicationPlugin.runDownloadAndInstallUI();
                return;

            case 5:
                DiagnosticApplicationPlugin.runDiagnosticBack();
                return;

            default:
                DiagnosticApplicationPlugin.runRefreshSubscriptionService();
        }
    }
}
