/*
 * Handles the system's connection callbacks for one ServiceWrapper. On connect it links a death
 * recipient, stores the interface and registers the client's id, notify action and proxy. The
 * register result becomes the wrapper's bound flag and decides between calling onServiceBund and
 * unbinding. A disconnect, a dead binding and a dead binder all end in onServiceDisconnected, and
 * the disconnected flag lets it run once per connection.
 */
package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draronex.diagnostic.framework.IServiceInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceConnector implements ServiceConnection {

    public ServiceWrapper wrapper;

    /**
     * Declared volatile so a change made in one callback is seen by another running on a different
     * thread, such as binderDied.
     */
    public volatile boolean disconnected;

    @Override
    public final void onServiceConnected(ComponentName component, IBinder binder) {
        IServiceInterface serviceInterface = IServiceInterface.Stub.asInterface(binder);
        try {
            // Reset before linking, so a later disconnect or binder death is processed.
            this.disconnected = false;

            ServiceDeathRecipient deathRecipient = new ServiceDeathRecipient();
            deathRecipient.service = serviceInterface;
            deathRecipient.component = component;
            deathRecipient.connection = this;

            // Links death notification, so binderDied goes through onServiceDisconnected if the
            // remote process dies.
            serviceInterface.asBinder().linkToDeath(deathRecipient, 0);

            ServiceWrapper serviceWrapper = this.wrapper;

            if (serviceWrapper != null) {

                ServiceTarget target = serviceWrapper.client;
                serviceWrapper.serviceInterface = serviceInterface;


                boolean registerResult = false;
                try {
                    // The id and notify action are read here, so they must be set before
                    // connect().
                    registerResult = serviceInterface.register(target.getId(), target.getNotifyAction(), serviceWrapper.proxy);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }

                // A failed or throwing register leaves bound false, and the binding is released
                // below.
                serviceWrapper.bound.set(registerResult);

                if (registerResult) {
                    ServiceClient service = serviceWrapper.owner;
                    if (service != null) {
                        service.onServiceBund(serviceWrapper);
                    }
                } else {
                    serviceWrapper.unbindService();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {

        try {
            // Returns early when a disconnect was already handled, for example binderDied followed
            // by the system's own callback.
            if (this.disconnected) {
                return;
            }
            this.disconnected = true;

            ServiceWrapper serviceWrapper = this.wrapper;
            if (serviceWrapper != null) {

                serviceWrapper.serviceInterface = null;
                serviceWrapper.unbindService();

                AtomicBoolean bound = serviceWrapper.bound;
                if (bound.get()) {
                    bound.set(false);

                    ServiceClient service = serviceWrapper.owner;
                    if (service != null) {
                        service.onServiceUnbund(serviceWrapper);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onNullBinding(ComponentName component) {
        // Only logged: bound stays false, so the client never reports a connection.
        Log.i("ServiceConnector", "onNullBinding:" + component.getClassName());
    }

    @Override
    public final void onBindingDied(ComponentName component) {
        onServiceDisconnected(component);
    }
}
