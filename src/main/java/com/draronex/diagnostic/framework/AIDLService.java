package com.draronex.diagnostic.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.peldatix.RestartTask;

/**
 * Hands every client the object held in binder; when stopOnUnbind is set, an unbind stops the
 * service and starts a RestartTask thread.
 */
public class AIDLService extends Service {

    public final DefaultRecordCache clientRegistry = new DefaultRecordCache();
    public final NotificationQueueManager serviceRegistry = new NotificationQueueManager();

    public final NotificationSchedulerManager processor;

    // 是否解除绑定的时候停止本服务
    public boolean stopOnUnbind = false;

    // 绑定器
    public ServiceImplBase binder;

    public AIDLService() {
        // The scheduler gets clientRegistry as its clientContainer, so both share one cache instance.
        NotificationSchedulerManager scheduler = new NotificationSchedulerManager(1);
        scheduler.clientContainer = clientRegistry;
        processor = scheduler;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        Log.i("AIDLService", "a client bind aidl service,act " + intent.getAction());
        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        boolean result = super.onUnbind(intent);
        if (stopOnUnbind) {
            stopSelf();
            new Thread(new RestartTask(1)).start();
        }
        return result;
    }
}
