package com.peldatix;

/**
 * Passes two strings to a plugin handler: id 0 runs sendPhoneVerifyCode2, and every other id runs
 * invokeCommonPost.
 */
public final class PluginStringTask implements Runnable {
    public final int taskId;
    public final DiagnosticApplicationPlugin plugin;
    public final String first;
    public final String second;

    public PluginStringTask(DiagnosticApplicationPlugin plugin, String str, String str2, int i) {
        this.taskId = i;
        this.plugin = plugin;
        this.first = str;
        this.second = str2;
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
