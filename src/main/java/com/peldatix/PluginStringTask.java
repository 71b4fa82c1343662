/*
 * Carries a plugin and two strings into a Runnable. Its run() passes them, in order, to the
 * verify-code routine when taskId is 0, or to the common POST routine for any other taskId.
 */
package com.peldatix;

public final class PluginStringTask implements Runnable {
    public final int taskId;
    public final DiagnosticApplicationPlugin plugin;
    public final String first;
    public final String second;

    public PluginStringTask(DiagnosticApplicationPlugin plugin, String first, String second, int taskId) {
        this.taskId = taskId;
        this.plugin = plugin;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                DiagnosticApplicationPlugin.sendPhoneVerifyCode2(this.plugin, this.first, this.second);
                break;
            default:
                DiagnosticApplicationPlugin.invokeCommonPost(this.plugin, this.first, this.second);
                break;
        }
    }
}
