/*
 * Holds a Wi-Fi lock that follows incoming values and the screen state. onStart registers a
 * ScreenReceiver for screen on and off broadcasts with this object as its listener. Each onValue
 * call takes or frees the lock only when screenOn allows it, then passes the value to lockTarget.
 * onStop unregisters the receiver and frees a held lock, and screenOn and wifiManager must be set
 * before any value arrives.
 */
package app.wifi;

import vci.callback.ValueListener;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.device.attribute.ScreenReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import service.BaseDatabaseService;

public final class WifiLockController
        extends BaseDatabaseService
        implements ValueListener {

    public ScreenReceiver screenReceiver;

    public WifiManager wifiManager;

    public WifiManager.WifiLock wifiLock;

    public AppCore lockTarget;

    public AppCore appCore;

    public AtomicBoolean screenOn;

    // 1 takes the Wi-Fi lock, 0 releases it; the value is then handed on to the target.
    @Override
    public final void onValue(int value) {

        if (this.wifiLock == null) {
            // The lock is created lazily and made again after each release, because a release
            // nulls the field.
            this.wifiLock = this.wifiManager.createWifiLock("ACME_LOCK");
        }

        if (value == 1) {
            // Taken only while the screen is on; with reference counting off, repeated acquires
            // still need just one release.
            if (this.wifiLock != null && this.screenOn.get()) {
                this.wifiLock.setReferenceCounted(false);
                this.wifiLock.acquire();
            }
        } else if (value == 0) {
            // Freed only when the screen is off, so a 0 that arrives while the screen is on leaves
            // the lock held.
            if (!this.screenOn.get()) {
                if (this.wifiLock != null &&
                        this.wifiLock.isHeld()) {
                    this.wifiLock.release();
                    this.wifiLock = null;
                }
            }
        }

        // Every value is forwarded, including values other than 0 and 1 and values that changed
        // nothing here.
        AppCore tryTarget = this.lockTarget;
        if (null != tryTarget) {
            tryTarget.onValue(value);
        }
    }

    @Override
    public final void onStart() {
        this.screenReceiver = new ScreenReceiver();
        this.screenReceiver.listener = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        AppCore.context
                .registerReceiver(this.screenReceiver, filter);
    }

    @Override
    public final void onStop() {
        AppCore.context
                .unregisterReceiver(this.screenReceiver);
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
            this.wifiLock = null;
        }

    }

    public WifiLockController(int type) {
        super(type);
    }
}
