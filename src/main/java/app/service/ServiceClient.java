/*
 * Client side of a bound service in the app's own package. The constructor builds a ServiceWrapper
 * and a ServiceConnector that point back at this client. connect() asks the wrapper to bind; when
 * the system connects and registration succeeds, the connector calls onServiceBund, which sets
 * isBound and notifies the listener. call() and disconnect() act only while both isBound and the
 * wrapper's bound flag are true. Helper methods read values from the app's manifest meta-data.
 */
package app.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.draronex.diagnostic.framework.IServiceInterface;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientProxy;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ServiceClient extends ServiceBase {

    private static final String TAG = "ClientBaseImpl";

    private ServiceClientListener serviceClientNotify;
    /**
     * Client-level bound flag, set in onServiceBund and cleared in onServiceUnbund; the wrapper's
     * own bound flag tracks registration separately.
     */
    private AtomicBoolean isBound;
    private Context context;
    private ServiceWrapper serviceWrapper;
    private String serviceAction;
    private NotificationConverter converter;

    public ServiceClient(Context ctx, String serviceAction, ServiceClientListener listener, NotificationConverter converter) {

        this.context = ctx;
        this.serviceAction = serviceAction;
        this.serviceClientNotify = listener;
        this.converter = converter;

        ServiceWrapper serviceWrapper = new ServiceWrapper();
        // client and owner both point to this object: client supplies the id for registration and
        // calls, and owner receives the bind and unbind callbacks.
        serviceWrapper.client = this;
        serviceWrapper.context = ctx;
        serviceWrapper.owner = this;
        serviceWrapper.action = serviceAction;

        serviceWrapper.bound = new AtomicBoolean(false);
        serviceWrapper.proxy = new ClientProxy(this, converter);

        serviceWrapper.connection = new ServiceConnector();
        serviceWrapper.connection.wrapper = serviceWrapper;
        // Marked disconnected until onServiceConnected runs, so a disconnect callback that arrives
        // before any connection is ignored.
        serviceWrapper.connection.disconnected = true;

        this.serviceWrapper = serviceWrapper;

        // Bound by connect(), once the owner has set this client's id and state.
        isBound = new AtomicBoolean(false);
    }

    /**
     * Returns the service's invoke result, or false when not bound, when no interface is held, or
     * when the remote call throws. A null content is sent as an empty string.
     */
    public boolean call(String operationCode, String content, String ext) {
        boolean result = false;
        if (isBound.get()) {

            ServiceWrapper serviceWrapper = this.serviceWrapper;

            if (serviceWrapper.bound.get()) {
                try {
                    if (content == null)
                        content = "";
                    IServiceInterface i = serviceWrapper.serviceInterface;
                    if (i != null) {
                        result = i.invoke(serviceWrapper.client.getId(), operationCode, content, ext);
                    }
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }


    /**
     * Returns true at once when already bound. Otherwise a true result only means binding was
     * requested; isBound turns true later, in onServiceBund.
     */
    public boolean connect() {

        boolean ret = false;

        if (isBound.get()) {
            ret = true;
        } else {
            ret = serviceWrapper.bindService();
        }

        return ret;
    }


    /**
     * Does nothing unless bound. Unregisters this id, drops the interface so call() sees null,
     * unbinds, then clears the wrapper flag and fires onServiceUnbund.
     */
    public void disconnect() {

        if (!isBound.get()) {
            return;
        }

        ServiceWrapper serviceWrapper = this.serviceWrapper;

        if (serviceWrapper.bound.get()) {


            try {
                IServiceInterface i = serviceWrapper.serviceInterface;
                if (i != null) {
                    i.unregister(serviceWrapper.client.getId());
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }

            serviceWrapper.serviceInterface = null;
            serviceWrapper.unbindService();

            AtomicBoolean bound = serviceWrapper.bound;

            // Fires the unbind callback only if the flag is still set, matching the check in
            // ServiceConnector.onServiceDisconnected, so the listener hears one disconnect.
            if (bound.get()) {

                bound.set(false);

                ServiceClient service = serviceWrapper.owner;
                if (service != null) {
                    service.onServiceUnbund(serviceWrapper);
                }
            }

        }
    }

    /**
     * Returns 0 when the package lookup fails, when there is no meta-data, or when the key is
     * absent.
     */
    public int getApplicationIntegerMetadata(String key) {
        int ret = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null)
                ret = applicationInfo.metaData.getInt(key, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns 0 when the package lookup fails or when there is no meta-data.
     */
    public long getApplicationLongMetadata(String key) {
        long ret = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null)
                ret = applicationInfo.metaData.getInt(key, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null when the package lookup fails, when there is no meta-data, or when the key is
     * absent.
     */
    public String getApplicationStringMetadata(String key) {

        String ret = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null)
                ret = applicationInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Called by ServiceConnector after a successful register. Listener exceptions are printed and
     * not passed back into the connection callback.
     */
    public void onServiceBund(ServiceWrapper serviceWrapper) {

        this.isBound.set(true);
        try {
            if (this.serviceClientNotify != null) {
                this.serviceClientNotify.onServiceConnected(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from disconnect() or from the connector after the wrapper's bound flag has been
     * cleared.
     */
    public void onServiceUnbund(ServiceWrapper serviceWrapper) {
        this.isBound.set(false);
        try {
            if (this.serviceClientNotify != null) {
                this.serviceClientNotify.onServiceDisconnected(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Forwards a notification to the listener, printing and swallowing any exception it throws.
     */
    @Override
    public void serviceNotify(ServiceInvokeNotification message) {
        try {
            if (this.serviceClientNotify != null) {
                this.serviceClientNotify.onServiceResult(this, message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
