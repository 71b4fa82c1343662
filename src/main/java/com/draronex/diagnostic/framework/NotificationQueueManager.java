/*
 * A RecordCache whose factory returns a new NotificationQueue for every key; the key itself is
 * unused.
 */
package com.draronex.diagnostic.framework;

public final class NotificationQueueManager extends RecordCache {
    public NotificationQueueManager() {
        super(1);
    }

    @Override
    public final ServiceTag create(long key) {
        return new NotificationQueue();
    }
}
