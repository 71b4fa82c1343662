/*
 * Adapts Android ServiceConnection callbacks to an IResServiceConnectorNotify. On connect it wraps
 * the binder as IResServer, links a death recipient and reports the connection. A system
 * disconnect, a dead binding and a dead binder all go through onServiceDisconnected, where
 * disconnectCalled lets only the first report through per connection.
 */
package com.draronex.sharedres_core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ServiceConnector implements ServiceConnection {
    private static final String TAG = "ServiceConnector";
    private IResServiceConnectorNotify connectorNotify;

    /**
     * Starts true so a disconnect before any connection is ignored; cleared on each connect.
     */
    private volatile boolean disconnectCalled;

    public ServiceConnector(IResServiceConnectorNotify notify) {
        this.connectorNotify = notify;
        this.disconnectCalled = true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        IResServer serv = IResServer.Stub.asInterface(service);
        try {
            disconnectCalled = false;
            ServiceDeathRecipient recipient = new ServiceDeathRecipient(serv, name, this);
            // If linking fails, for example because the binder is already dead, the connection is
            // not reported.
            serv.asBinder().linkToDeath(recipient, 0);
            if (connectorNotify != null) {
                connectorNotify.onResServiceConnected(serv);
            }
        } catch (Exception exce) {
            exce.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        try {
            // Check-and-set under the lock so a binder death and a system disconnect arriving
            // together notify only once.
            synchronized (this) {
                if (disconnectCalled) {
                    return;
                }
                disconnectCalled = true;
            }

            if (connectorNotify != null) {
                connectorNotify.onResServiceDisconnected(name);
            }
        } catch (Exception exce) {
            exce.printStackTrace();
        }
    }

    @Override
    public void onBindingDied(ComponentName name) {
        // The disconnect report may be suppressed as a duplicate, but the death is always reported
        // afterwards.
        onServiceDisconnected(name);

        if (connectorNotify != null) {
            connectorNotify.onResServiceDeath(name);
        }
    }

    @Override
    public void onNullBinding(ComponentName name) {
        Log.i(TAG, "onNullBinding:" + name.getClassName());
    }

    /**
     * Runs on a binder thread when the service process dies, unlinks itself and reports through
     * the same once-only disconnect path.
     */
    static class ServiceDeathRecipient implements IBinder.DeathRecipient {

        private IResServer svc;
        private ComponentName serviceComponentName;
        private ServiceConnector connector;

        public ServiceDeathRecipient(IResServer serviceInterface,
                                     ComponentName name, ServiceConnector serviceConnector) {
            this.svc = serviceInterface;
            this.serviceComponentName = name;
            this.connector = serviceConnector;
        }

        @Override
        public void binderDied() {
            Log.i(TAG, "a service is death.");
            this.svc.asBinder().unlinkToDeath(this, 0);
            connector.onServiceDisconnected(this.serviceComponentName);
        }
    }
}
