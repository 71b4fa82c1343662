package com.draronex.diagnostic.framework;

/**
 * One registered client of a ServiceImplBase: its id, callback, notification queue and the
 * scheduler that drains the queue into the callback.
 */
public final class DefaultSession extends SessionState implements ServiceTag {

    public long clientId;
    public IClientInterface callback;
    public NotificationQueue notificationQueue;
    public NotificationScheduler scheduler;
    public Object data;

    // The service that registered this client; set by onRegistered.
    public ServiceImplBase service;
    // Per-session sender of the RPC service (app.ota.RpcNotificationSender).
    public Object rpcSender;

    public final Sender sender = new Sender();

    /**
     * Queues a notification for this client; its NotificationScheduler sends it over callback.
     */
    public final class Sender {
        public void send(ServiceInvokeNotification notification) {
            NotificationQueue queue = notificationQueue;
            if (queue != null) {
                queue.enqueue(notification);
            }
        }
    }
}
