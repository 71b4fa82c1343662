/*
 * Runs one of nine DiagnosticApplicationPlugin static procedures on a worker thread, chosen by
 * index, passing each the same JSONArray.
 */
package com.peldatix;

import org.json.JSONArray;

public final class JsonArrayTaskRunner implements Runnable {
    public final int index;
    /**
     * The JSONArray is handed on as is; this class does not read it.
     */
    public final JSONArray param;

    public JsonArrayTaskRunner(JSONArray jsonArray, int procIndex) {
        this.index = procIndex;
        this.param = jsonArray;
    }

    @Override
    public final void run() {
        // Indexes 0 to 7 each map to one procedure; 8, and any value outside 0 to 8, runs
        // runDiagnosticSelectListEx.
        switch (index) {
            case 0:
                DiagnosticApplicationPlugin.runGetBraleViaLocalBackups(param);
                return;

            case 1:
                DiagnosticApplicationPlugin.invokeDiagnosticSelectList(param);
                return;

            case 2:
                DiagnosticApplicationPlugin.runDiagnosticBackEx(param);
                return;

            case 3:
                DiagnosticApplicationPlugin.runDownloadAndInstallPackage(param);
                return;

            case 4:
                DiagnosticApplicationPlugin.diagnosticInput2(param);
                return;

            case 5:
                DiagnosticApplicationPlugin.runDiagnosticInputEx(param);
                return;

            case 6:
                DiagnosticApplicationPlugin.addMenuPath2(param);
                return;

            case 7:
                DiagnosticApplicationPlugin.invokeUpdateBraleViaLocalFile(param);
                return;

            default:
                DiagnosticApplicationPlugin.runDiagnosticSelectListEx(param);
        }
    }
}
