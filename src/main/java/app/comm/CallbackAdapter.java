/*
 * Adapts one object to three callback interfaces, with the int given at construction picking what
 * each method does. onError sends type 0 to SocketManagerHolder.manager.listener and every other
 * type to UsbComm.onStateChanged. shutdown clears the package loader's cache and then calls
 * getRootNode only for type 3, and calls DiagnosticApplicationPlugin.activateSubscriptionService2
 * for any other type. Index changes are ignored, and window insets go to
 * MainActivity.applySystemInsets unchanged.
 */
package app.comm;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.chart.config.IndexListener;
import app.diag.LocalPackageCache;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.draronex.appcore.AppCore;
import com.ralmezo.platform.UsbComm;
import app.comm.channel.SocketManagerHolder;
import vci.detect.ErrorListener;

public final class CallbackAdapter implements ErrorListener, IndexListener, OnApplyWindowInsetsListener {
    public final int type;

    public CallbackAdapter(int type) {
        this.type = type;
    }

    @Override
    public void onError(int code, Exception e) {
        switch (type) {
            case 0:
                SocketManagerHolder.manager.listener.onError(code, e);
                return;
            default:
                UsbComm.onStateChanged(code, e);
                return;
        }
    }

    @Override
    public void onIndexChanged(int i) {
    }

    public void shutdown() {
        switch (type) {
            case 0x3:
                LocalPackageCache c;
                // AppCore.instance and its packageLoader are both checked first, so if either is
                // null, type 3 does nothing.
                if (AppCore.instance != null && (c = AppCore.instance.packageLoader) != null) {
                    c.clearCache();
                    AppCore.instance.packageLoader.getRootNode();
                }
                return;
            default:
                DiagnosticApplicationPlugin.activateSubscriptionService2();
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        return MainActivity.applySystemInsets(view, windowInsetsCompat);
    }
}
