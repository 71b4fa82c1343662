/*
 * A RecordCache that builds, starts and kicks off a NotificationScheduler for each client id.
 * clientContainer must be set first, since create reads the client session from it.
 */
package com.draronex.diagnostic.framework;

public final class NotificationSchedulerManager extends RecordCache {
    public DefaultRecordCache clientContainer;

    public NotificationSchedulerManager(int capacity) {
        super(capacity);
    }

    @Override
    public final ServiceTag create(long clientId) {
        DefaultSession client = (DefaultSession) clientContainer.get(clientId);
        NotificationScheduler scheduler = new NotificationScheduler();
        scheduler.client = client;
        scheduler.start();
        try {
            // The first 1987 message starts the scheduler's polling loop.
            scheduler.getHandler().sendEmptyMessage(1987);
        } catch (Exception e) {
        }
        return scheduler;
    }
}
