/*
 * Binder death hook that unlinks itself and hands the component to its ServiceConnector, so a dead
 * remote service is handled like a disconnect.
 */
package app.service;

import android.content.ComponentName;
import android.os.IBinder;
import android.util.Log;

import com.draronex.diagnostic.framework.IServiceInterface;

public final class ServiceDeathRecipient implements IBinder.DeathRecipient {

    public IServiceInterface service;
    public ComponentName component;
    public ServiceConnector connection;

    @Override
    public final void binderDied() {
        Log.i("ServiceConnector", "a service is death.");
        // Unlinks first; onServiceDisconnected then skips duplicate handling through its
        // disconnected flag.
        this.service.asBinder().unlinkToDeath(this, 0);
        this.connection.onServiceDisconnected(this.component);
    }
}
