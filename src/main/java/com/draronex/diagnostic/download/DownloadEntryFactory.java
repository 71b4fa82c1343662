/*
 * Builds the DownloadEntry for a device id by looking up that device's DefaultSession in the
 * shared store and attaching it as the entry's task, whose sender DownloadScheduler uses for
 * notifications.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.framework.DefaultRecordCache;
import com.draronex.diagnostic.framework.DefaultSession;
import com.draronex.diagnostic.framework.RecordCache;
import com.draronex.diagnostic.framework.ServiceTag;

public final class DownloadEntryFactory extends RecordCache {
    public DefaultRecordCache store;

    @Override
    public final ServiceTag create(long device) {
        DefaultSession session = (DefaultSession) store.get(device);
        DownloadEntry entry = new DownloadEntry();
        entry.task = session;
        return entry;
    }

    public DownloadEntryFactory(int i) {
        super(i);
    }
}
