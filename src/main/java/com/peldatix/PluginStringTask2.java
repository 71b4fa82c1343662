/*
 * Runs one of six DiagnosticApplicationPlugin static procedures on a worker thread, chosen by
 * index, passing the stored plugin and a single string parameter.
 */
package com.peldatix;

public final class PluginStringTask2 implements Runnable {
    // proc index
    public final int index;
    public final DiagnosticApplicationPlugin thisRef;
    /**
     * The string is handed on as is; its meaning depends on the procedure the index selects.
     */
    public final String param;

    public PluginStringTask2(DiagnosticApplicationPlugin plugin, String param, int proc) {
        this.index = proc;
        this.thisRef = plugin;
        this.param = param;
    }

    @Override
    public final void run() {
        // Indexes 0 to 4 each map to one procedure; 5, and any value outside 0 to 5, runs
        // runSetApplicationProfileCulture.
        switch (index) {
            case 0:
                DiagnosticApplicationPlugin.runSetApplicationProfileFlag(thisRef, param);
                return;

            case 1:
                DiagnosticApplicationPlugin.runSetApplicationProfileUnit(thisRef, param);
                return;

            case 2:
                DiagnosticApplicationPlugin.startDataStreamExport2(thisRef, param);
                return;

            case 3:
                DiagnosticApplicationPlugin.callRestAPI(thisRef, param);
                return;

            case 4:
                DiagnosticApplicationPlugin.runSetLanguage(thisRef, param);
                return;

            default:
                DiagnosticApplicationPlugin.runSetApplicationProfileCulture(thisRef, param);
        }
    }
}
