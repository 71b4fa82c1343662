/*
 * Binder calls binderDied when a registered client's process dies. The recipient then detaches
 * itself from that client's binder and tells the owning service which client id died.
 */
package com.draronex.diagnostic.framework;

import android.os.IBinder;
import android.util.Log;

public final class ClientDeathRecipient implements IBinder.DeathRecipient {

    public ServiceImplBase service;

    public long clientId;
    public IClientInterface client;

    public Object data;


    @Override
    public final void binderDied() {
        try {
            Log.i("ClientDeathRecipient", "a client is death,will be unregistered");
            // Any failure here is caught and logged, including a null client.
            client.asBinder().unlinkToDeath(this, 0);
            if (service != null)
                service.onClientDeath(clientId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("ClientDeathRecipient", "a client is death,but unregister it failed," + e.getMessage());
        }
    }

}
