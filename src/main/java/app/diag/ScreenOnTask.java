/*
 * Runs one of two UI actions, chosen by kind. For kind 0 it sets the keep-screen-on flag of the
 * activity in arg, forcing it on while the target UsbCopyInstaller's diagnosis runner has a state
 * with an owner. For any other kind it passes the string in arg and the flag to
 * notifyStorageNodesChanged for the plugin in target. target and arg are cast without checks, so
 * callers must match their types to kind.
 */
package app.diag;

import android.app.Activity;
import android.view.View;

import com.peldatix.DiagnosticApplicationPlugin;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.diagnosis.DiagnosisController;

public final class ScreenOnTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    public final boolean keepScreenOn;

    public ScreenOnTask(Object target, Object arg, boolean keepScreenOn, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.keepScreenOn = keepScreenOn;
    }

    @Override
    public final void run() {
        // Kind 0 changes a view flag, so UsbCopyInstaller.setKeepScreenOn posts it with
        // runOnUiThread.
        switch (this.kind) {
            case 0:
                UsbCopyInstaller installer = (UsbCopyInstaller) this.target;
                DiagnosticRunner module = installer.appCoreService.diagnosisRunner;
                Activity activity = (Activity) this.arg;
                if (module != null) {
                    DiagnosisController runner = module.diagnosisState;
                    if (runner != null && runner.owner != null) {
                        android.view.Window window = activity.getWindow();
                        View decor = window.getDecorView();
                        decor.setKeepScreenOn(true);
                        return;
                    }
                }
                android.view.Window window = activity.getWindow();
                View decor = window.getDecorView();
                decor.setKeepScreenOn(this.keepScreenOn);
                return;
            default:
                DiagnosticApplicationPlugin plugin = (DiagnosticApplicationPlugin) this.target;
                Object storagePath = this.arg;
                boolean currentKeepScreenOn = this.keepScreenOn;
                DiagnosticApplicationPlugin.notifyStorageNodesChanged(plugin, (String) storagePath, currentKeepScreenOn);
        }
    }
}
