/*
 * Base for a DAVM service that keeps one ClientRecord per handle in a DavmClientContainer.
 * register stores a record carrying the listener and then calls onRegistered. invoke finds the
 * record and passes the call to the subclass's doInvoke. unregister lets the subclass react, stops
 * and clears the record's resources, and then drops the record. Subclasses supply the doInvoke,
 * onRegistered and onUnregister hooks.
 */
package app.pelnezo;

import android.util.Log;

import com.draronex.diagnostic.framework.MessageQueue;

import service.BaseDatabaseService;

import java.util.Date;

public abstract class DavmServiceBase {
    private static final String TAG = "DummyServiceImplBase";
    private DavmClientContainer clientContainer;

    public DavmServiceBase(DavmClientContainer davmClientContainer) {
        this.clientContainer = davmClientContainer;
    }

    public abstract boolean doInvoke(ClientRecord clientRecord, String operation, Object parameter, String callbackName);

    public DavmClientContainer getClientContainer() {
        return this.clientContainer;
    }

    /**
     * Returns false for an unknown handle. An exception from the lookup or from doInvoke is
     * printed and logged with the handle and operation, and the call then also returns false.
     */
    public boolean invoke(long handle, String operation, Object parameter, String callbackName) {
        try {
            ClientRecord clientRecord = (ClientRecord) this.clientContainer.get(handle);
            if (clientRecord == null) {
                return false;
            }
            return doInvoke(clientRecord, operation, parameter, callbackName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "dummy service client " + handle + " invoke " + operation + ".");
            return false;
        }
    }

    public abstract void onRegistered(ClientRecord clientRecord);

    public abstract void onUnregister(ClientRecord clientRecord);

    /**
     * Always reports success. The record goes into the container before onRegistered runs, so the
     * hook can already find the client by its handle.
     */
    public boolean register(long handle, String serviceName, DavmListener listener) {
        ClientRecord clientRecord = new ClientRecord();
        clientRecord.payload = listener;
        clientRecord.handle = handle;
        new Date();
        this.clientContainer.put(handle, clientRecord);
        onRegistered(clientRecord);
        Log.i(TAG, "dummy service client " + handle + " register ok.");
        return true;
    }

    /**
     * An unknown handle is a no-op. Cleanup runs in a fixed order: subclass hook, stopping status,
     * clearing config, then removing the entry by boxed handle.
     */
    public void unregister(long handle) {
        ClientRecord clientRecord = (ClientRecord) this.clientContainer.get(handle);
        if (clientRecord == null) {
            return;
        }
        try {
            // Exceptions from the hook are swallowed, so the record's service and queue are still
            // released and the entry is still removed.
            onUnregister(clientRecord);
        } catch (Exception e) {
        }
        BaseDatabaseService baseDatabaseService = clientRecord.status;
        if (baseDatabaseService != null) {
            baseDatabaseService.stop();
        }
        MessageQueue messageQueue = clientRecord.config;
        if (messageQueue != null) {
            messageQueue.clear();
        }
        this.clientContainer.entries.remove(Long.valueOf(handle));
        Log.i(TAG, "dummy service client " + handle + " unregister ok.");
    }
}
