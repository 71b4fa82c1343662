/*
 * Runs AppUpdater's version check on the updater's worker thread. Message 0 stamps lastCheckTime,
 * calls fetchUpdateInfo, re-posts itself two hours later and clears busy. On a non-activated
 * device it stops the updater instead and leaves busy untouched.
 */
package app.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateHandler extends Handler {


    public final AppUpdater updater;

    public UpdateHandler(AppUpdater updater, Looper looper) {
        super(looper);
        this.updater = updater;
    }

    // when message received
    @Override
    public final void handleMessage(Message msg) {

        // The stamp comes before the fetch, so AppUpdater's three-minute gate counts from when a
        // check starts. The delayed re-post of 3600000 * 2 = 7200000 ms repeats checks every two
        // hours until onStop removes message 0.
        if (msg.what == 0) {
            // check device status
            boolean status = DeviceCompat.isActivated(AppContextProvider.getContext());
            if (!status) {
                // finish check task
                updater.stop();
                return;
            }

            // update check time
            this.updater.lastCheckTime = System.currentTimeMillis();
            // ======Check New Version=====
            this.updater.fetchUpdateInfo();
            // 2 hours interval
            this.sendEmptyMessageDelayed(0, 3600000 * 2);
            // set task status finished
            AtomicBoolean as = this.updater.busy;
            if (as != null)
                as.set(false);
        }
        super.handleMessage(msg);
    }
}
