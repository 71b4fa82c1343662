/*
 * Binder-side service core that keeps one session per client id and routes calls to it. register
 * builds a DefaultSession, attaches a per-client NotificationQueue and NotificationScheduler from
 * the two managers, calls onRegistered, and links a death recipient to the client's binder.
 * unregister undoes each of these steps, and a binder death leads back to unregister through
 * onClientDeath. invoke looks the session up and passes the call to the subclass's doInvoke.
 */
package com.draronex.diagnostic.framework;

import android.os.RemoteException;
import android.util.Log;

import service.BaseDatabaseService;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServiceImplBase
        extends IServiceInterface.Stub
        implements ClientDeathListener {

    private static final String TAG = "ServiceImplBase";

    private DefaultRecordCache clientContainer;
    private NotificationQueueManager notificationQueueManager;
    private NotificationSchedulerManager notificationSchedulerManager;
    /**
     * Kept per client id so that unregister can unlink the same recipient object that register
     * linked.
     */
    private final Map<Long, ClientDeathRecipient> deathRecipients = new ConcurrentHashMap<>();

    public ServiceImplBase(DefaultRecordCache clientContainer,
                           NotificationQueueManager notificationQueueManager,
                           NotificationSchedulerManager notificationSchedulerManager) {
        this.clientContainer = clientContainer;
        this.notificationQueueManager = notificationQueueManager;
        this.notificationSchedulerManager = notificationSchedulerManager;
    }

    public abstract boolean doInvoke(DefaultSession client, String functionName, String functionId, String params);

    public DefaultRecordCache getClientContainer() {
        return this.clientContainer;
    }

    public NotificationQueueManager getNotificationQueueManager() {
        return this.notificationQueueManager;
    }

    public NotificationSchedulerManager getNotificationSchedulerManager() {
        return this.notificationSchedulerManager;
    }

    @Override
    public boolean invoke(long clientId, String functionName, String functionId, String params) {
        DefaultSession client;
        try {
            client = (DefaultSession) this.clientContainer.get(clientId);
            if (client == null) {
                return false;
            }
            return this.doInvoke(client, functionName, functionId, params);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "client " + clientId + " invoke " + functionName + ".");
            return false;
        }
    }

    public abstract void onRegistered(DefaultSession client);

    public abstract void onUnregister(DefaultSession client);

    @Override
    public void onClientDeath(long clientId) {
        try {
            if (false) {
                throw new RemoteException();
            }
            // A client's death runs the same teardown as an explicit unregister.
            this.unregister(clientId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "client " + clientId + " death.");
    }

    @Override
    public boolean register(long clientId, String deviceWifiId, IClientInterface callback) throws RemoteException {
        DefaultSession client = new DefaultSession();
        client.callback = callback;
        client.clientId = clientId;
        new Date();
        // The session is stored first because NotificationSchedulerManager.create looks it up by
        // id in its own clientContainer.
        this.clientContainer.put(client.clientId, client);
        client.notificationQueue = (NotificationQueue) this.notificationQueueManager.getOrCreate(clientId);
        client.scheduler = (NotificationScheduler) this.notificationSchedulerManager.getOrCreate(clientId);
        this.onRegistered(client);
        ClientDeathRecipient deathRecipient = new ClientDeathRecipient();
        deathRecipient.clientId = clientId;
        deathRecipient.data = client.data;
        deathRecipient.client = callback;
        deathRecipient.service = this;
        // linkToDeath throws RemoteException if the client's binder is already dead; by then the
        // session, queue and scheduler are already stored.
        callback.asBinder().linkToDeath(deathRecipient, 0);
        this.deathRecipients.put(clientId, deathRecipient);
        Log.i(TAG, "client " + clientId + " register ok.");
        return true;
    }

    @Override
    public void unregister(long clientId) {
        // Unknown ids return at once, so a second unregister for the same id does nothing.
        DefaultSession client = (DefaultSession) this.clientContainer.get(clientId);
        if (client == null) {
            return;
        }
        try {
            // The subclass hook runs first, while the session still has its scheduler and queue.
            this.onUnregister(client);
        } catch (Exception e) {
            // Ignore error.
        }
        BaseDatabaseService scheduler = client.scheduler;
        if (scheduler != null) {
            // The scheduler is stopped before its queue is cleared and before both managers forget
            // this id.
            scheduler.stop();
        }
        if (client.notificationQueue != null) {
            client.notificationQueue.clear();
        }
        this.notificationSchedulerManager.remove(clientId);
        this.notificationQueueManager.remove(clientId);
        this.clientContainer.entries.remove(Long.valueOf(clientId));
        ClientDeathRecipient deathRecipient = this.deathRecipients.remove(clientId);
        if (deathRecipient != null) {
            // Unlinks the recipient that register linked, so no later death notice arrives for
            // this id.
            deathRecipient.client.asBinder().unlinkToDeath(deathRecipient, 0);
        }
        Log.i(TAG, "client " + clientId + " unregister ok.");
    }
}
