/*
 * Runs one of three DiagnosticApplicationPlugin static procedures on a worker thread, chosen by
 * index, passing along the stored plugin and CallbackContext.
 */
package com.peldatix;

import org.apache.cordova.CallbackContext;

public final class CallbackTask implements Runnable {
    // mark the index of the proc
    public final int index;
    public final DiagnosticApplicationPlugin thisRef;
    public final CallbackContext context;

    public CallbackTask(DiagnosticApplicationPlugin plugin, CallbackContext callbackContext, int procIndex) {
        this.index = procIndex;
        this.thisRef = plugin;
        this.context = callbackContext;
    }

    @Override
    public final void run() {
        // Index 0 and 1 each select one procedure; any other value, including a negative one, runs
        // runClearLingPaoCertificate.
        switch (index) {
            case 0:
                // call the static method actually
                DiagnosticApplicationPlugin.runGetThirdPartyAccounts(thisRef, context);
                return;

            case 1:
                DiagnosticApplicationPlugin.runOpenMediaSystem(thisRef, context);
                return;

            default:
                DiagnosticApplicationPlugin.runClearLingPaoCertificate(thisRef, context);
        }
    }
}
