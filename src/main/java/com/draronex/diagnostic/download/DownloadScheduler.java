/*
 * Runs one device's downloads. handleMessage takes one DownloadParameter from the device entry's
 * queue and skips it if a task for its first URL is already running. Otherwise it builds a pooled
 * task and submits it to an executor group that is created on first use. Running tasks are tracked
 * by first URL in a map guarded by lock. The callbacks stamp clientId on each notification and
 * send it through the entry's session sender; a finish removes the task from the map and posts
 * another message, so the next queued parameter is taken.
 */
package com.draronex.diagnostic.download;

import android.os.Message;

import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.diagnostic.framework.ServiceTag;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.util.concurrent.ConcurrentHashMap;

import app.log.AppLog;

public final class DownloadScheduler extends HandlerMachine implements ServiceTag, DownloadListener {

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamped to 2..4: 8 CPUs give min(7, 4) = 4, and 2 CPUs give max(2, 1) = 2. This value and
     * maxPoolSize appear in the init log; the group itself has 3 executors.
     */
    public static final int corePoolSize = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    public static final int maxPoolSize = CPU_COUNT * 2 + 1;

    public ConcurrentHashMap runningTasks;
    public long clientId;
    public Object lock;
    public DownloadEntry entry;
    public DefaultEventExecutorGroup executorGroup;
    public Strategy strategy;

    public DownloadScheduler(String paramString) {
        super(paramString);
    }

    @Override
    public final void onUpdate(DownloadTask task, DownloadNotification notification) {
        notification.setClientId(clientId);
        entry.task.sender.send(notification.copy());
    }

    @Override
    public final void onStart(DownloadTask task, DownloadNotification notification) {
        notification.setClientId(clientId);
        // The task keeps changing (and the scheduler recycles) what is queued: a copy is sent.
        entry.task.sender.send(notification.copy());
    }

    @Override
    public final void onFinish(DownloadTask download, DownloadNotification notification) {
        // finishDownload calls this once for each URL of a parameter. Every call removes the
        // taskUrl key and posts another scheduling message. The notification is sent as it is
        // because finishDownload already passes a copy.
        notification.setClientId(clientId);
        synchronized (lock) {
            runningTasks.remove(download.taskUrl);
        }
        entry.task.sender.send(notification);
        AppLog.info("%s can schedule next download task.", "DownloadScheduler");
        scheduleNext();
    }

    @Override
    public final void handleMessage(Message message) {
        // The message contents are not read: each call takes at most one parameter, and an empty
        // queue ends the call.
        DownloadParameter parameter = (DownloadParameter) entry.pending.poll();
        if(parameter == null) return;
        AppLog.info("%s request download, first url: %s",
                "DownloadScheduler",
                parameter.getUrls()[0]);
        String url = parameter.getUrls()[0];
        synchronized (lock) {
            // The parameter is already off the queue, so a duplicate is dropped, not retried.
            if (runningTasks.containsKey(url)) {
                AppLog.info("%s repeat download task for: %s, canceled.", "DownloadScheduler", url);
                return;
            }
        }

        // A parameter without strategy info clears the held strategy. One with strategy info sets
        // it only if none is held, so the first strategy stays until a parameter arrives without
        // one.
        if(parameter.getStrategyInfo() == null){
            strategy = null;
        } else if(strategy == null){
            strategy = parameter.getStrategyInfo();
        }

        DownloadTask task = DownloadTaskFactory.create(url);
        task.listener = this;
        task.parameter = parameter;
        task.canceled = false;
        task.taskUrl = url;
        task.strategy = strategy;
        synchronized (lock) {
            runningTasks.put(url, task);
        }

        if (executorGroup == null) {
            AppLog.debug("%s init, CPUCount: %d, CorePoolSize: %d, MaximumPoolSize: %d",
                    "DownloadScheduler",
                    CPU_COUNT,
                    corePoolSize,
                    maxPoolSize);
            executorGroup = new DefaultEventExecutorGroup(3);
        }
        executorGroup.submit(task);
        AppLog.info("%s submit download success, url: %s",
                "DownloadScheduler", parameter.getUrls()[0]);
    }

    /** The group of the first download ends with the scheduler; a new start makes a new one. */
    @Override
    public final void onStop() {
        super.onStop();
        if (executorGroup != null) {
            executorGroup.shutdownGracefully();
            executorGroup = null;
        }
    }

    public final void scheduleNext() {
        try {
            getHandler().sendEmptyMessage(1987);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
