/*
 * Client side of an in-process DAVM service. connect builds a HotspotController around a
 * DAVMDummyServiceImpl and routes service notifications through a DavmNotificationForwarder back
 * into onNotification, which hands them to AppCore. sendControl and sendStop each format a
 * comma-separated parameter and pass it to invokeService. invokeService calls the service only
 * when enabled is true and the controller reports itself registered. connect has to run before any
 * send, because invokeService reads the hotspot that connect stores.
 */
package app.pelnezo;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.davm.v1.dummy.DAVMDummyServiceImpl;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import R.StringHelper;
import app.hotspot.HotspotController;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DavmClient extends AbstractDavmHandler {
    public AppCore appCore;
    public AtomicBoolean enabled = new AtomicBoolean(false);
    public HotspotController hotspot;
    public DiagnosticPackageInfo packageInfo;

    /**
     * Returns false without calling anything when the client is disabled, the controller is not
     * registered, or the service is null. Any exception is printed and also yields false.
     * Otherwise the result is whatever the service returns.
     */
    public final boolean invokeService(Object parameter, String operation) {
        if (!this.enabled.get()) {
            return false;
        }
        boolean invoked = false;
        HotspotController hotspotController = this.hotspot;
        if (((AtomicBoolean) hotspotController.registered).get()) {
            try {
                DavmServiceBase service = (DAVMDummyServiceImpl) hotspotController.service;
                if (service != null) {
                    // This throws if no callback is set, and the catch below turns that into a
                    // false result.
                    hotspotController.callback.getClass();
                    // Handle 0 is the client slot that connect's Javadoc names, and the callback
                    // name is always empty.
                    invoked = service.invoke(0L, operation, parameter, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return invoked;
    }

    /**
     * Binds this client to the in-process DAVM service (handle 0) through its hotspot controller;
     * on success AppCore hears that the service is up.
     */
    public final boolean connect(Context context) {
        HotspotController controller = new HotspotController();
        controller.service = new DAVMDummyServiceImpl(context, new DavmClientContainer());
        controller.registered = new AtomicBoolean(false);
        DavmNotificationForwarder forwarder = new DavmNotificationForwarder();
        forwarder.client = this;
        controller.listener = forwarder;
        controller.callback = forwarder;
        controller.client = this;
        // The controller is stored even when register fails below. Its registered flag starts
        // false, so invokeService does not reach the service until that flag reads true.
        this.hotspot = controller;
        if (!controller.register()) {
            return false;
        }
        if (this.appCore != null) {
            this.appCore.onConnect(this);
        }
        return true;
    }

    public final boolean sendControl(String code, String message) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        // The parameter is code, then a comma, then the message; a null or empty message leaves
        // only the trailing comma. For example, code "7" with a null message sends "7,".
        return invokeService(StringHelper.newBuilderTwo(code, ",").append(TextUtils.isEmpty(message) ? "" : message).toString(), "draronex.davm.ctrl");
    }

    public final boolean sendStop(boolean force) {
        DiagnosticPackageInfo diagnosticPackageInfo = this.packageInfo;
        if (diagnosticPackageInfo == null) {
            return false;
        }
        // For an application id "abc", force true sends "abc,1" and force false sends "abc,0". No
        // request is made without packageInfo.
        return invokeService(diagnosticPackageInfo.getApplicationId() + "," + (force ? 1 : 0), "draronex.davm.stop");
    }

    @Override
    public final void onNotification(DummyDAVMNotification dummyDAVMNotification, String str) {
        // The string argument is not used; notifications are dropped until appCore is set, and
        // dispatch errors are printed, not rethrown.
        if (this.appCore == null) {
            return;
        }
        try {
            this.appCore.dispatchNotification(this, dummyDAVMNotification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
