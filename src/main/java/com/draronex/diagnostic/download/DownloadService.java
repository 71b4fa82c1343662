/*
 * Android service that builds one entry factory and one scheduler factory, both with argument 1.
 * It points the entry factory at the inherited client registry and the scheduler factory at the
 * entry factory. In onCreate it wraps them, with the inherited registries, in a
 * DownloadServiceImpl that also serves as the binder.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.framework.AIDLService;

public class DownloadService extends AIDLService {

    public final DownloadEntryFactory paramQueueManager;
    public final DownloadSchedulerFactory schedulerManager;
    public DownloadServiceImpl serviceImpl;

    public DownloadService() {
        getBaseContext();

        DownloadEntryFactory entryFactory = new DownloadEntryFactory(1);
        entryFactory.store = clientRegistry;
        paramQueueManager = entryFactory;
        DownloadSchedulerFactory schedulerFactory = new DownloadSchedulerFactory(1);
        schedulerFactory.entryFactory = paramQueueManager;
        schedulerManager = schedulerFactory;
        stopOnUnbind = true;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Built once per service instance; onDestroy drops the reference, so a later onCreate
        // would build a new one.
        if (serviceImpl == null) {
            binder = serviceImpl = new DownloadServiceImpl(
                    clientRegistry, paramQueueManager, schedulerManager, serviceRegistry, processor);
        }
    }

    @Override
    public final void onDestroy() {
        serviceImpl = null;
        super.onDestroy();
    }
}
