/*
 * Serves three download methods per client session, keyed by client id. Each id owns a
 * DownloadEntry of pending parameters and a DownloadScheduler of running tasks; both are created
 * when the session registers and removed when it unregisters. download parses JSON into a
 * parameter, queues it and asks the scheduler for the next task. cancel drops the first pending
 * parameter and the first running task whose URL list contains the given URL. cancelAll empties
 * both and asks the scheduler to continue.
 */
package com.draronex.diagnostic.download;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.DefaultRecordCache;
import com.draronex.diagnostic.framework.DefaultSession;
import com.draronex.diagnostic.framework.NotificationQueueManager;
import com.draronex.diagnostic.framework.NotificationSchedulerManager;
import com.draronex.diagnostic.framework.ServiceImplBase;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import app.log.AppLog;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadServiceImpl extends ServiceImplBase {

    private final static String TAG = DownloadServiceImpl.class.getSimpleName();

    private DownloadEntryFactory paramQueueManager;
    private DownloadSchedulerFactory schedulerManager;

    public static final String SERVICE_API_DOWNLOAD = "draronex.download.download";
    public static final String SERVICE_API_CANCEL = "draronex.download.cancel";
    public static final String SERVICE_API_CANCELALL = "draronex.download.cancelall";

    public DownloadServiceImpl(DefaultRecordCache registry, DownloadEntryFactory paramQueueManager,
                               DownloadSchedulerFactory schedulerManager, NotificationQueueManager serviceRegistry, NotificationSchedulerManager processor) {
        super(registry, serviceRegistry, processor);

        this.paramQueueManager = paramQueueManager;
        this.schedulerManager = schedulerManager;
    }

    /**
     * Null or empty URLs do nothing. Each of the two searches removes only its first match: with
     * pending parameters A(u1, u2) and B(u2), cancelling u2 drops A and leaves B queued.
     */
    private void cancel(long clientId, String downloadUrl) {
        if (StringUtil.isNullOrEmpty(downloadUrl)) {
            return;
        }
        DownloadEntry entry = (DownloadEntry) paramQueueManager.getOrCreate(clientId);
        ConcurrentLinkedQueue<DownloadParameter> paramQueue = entry.pending;
        DownloadParameter pp = null;
        for (DownloadParameter p : paramQueue) {
            String[] objKey = p.getUrls();
            for (String key : objKey) {
                if (downloadUrl != null && key.equals(downloadUrl)) {
                    pp = p;
                    break;
                }
            }
            if (pp != null) {
                break;
            }
        }

        if (pp != null) {
            paramQueue.remove(pp);
        }

        DownloadScheduler drs = (DownloadScheduler) schedulerManager.getOrCreate(clientId);
        // The running tasks are scanned, cancelled and removed while holding the scheduler's lock.
        synchronized (drs.lock) {
            Enumeration<DownloadTask> list = drs.runningTasks.elements();
            DownloadTask dt = null;
            while (list.hasMoreElements()) {
                DownloadTask task = list.nextElement();
                String[] keys = task.parameter.getUrls();
                for (String key : keys) {
                    if (key.equals(downloadUrl)) {
                        dt = task;
                        break;
                    }
                }

                if (dt != null) {
                    break;
                }
            }
            if (dt != null) {
                // The task receives the URL that matched, and the running-task table is asked to
                // drop the entry for that same URL.
                dt.cancel(downloadUrl);
                drs.runningTasks.remove(downloadUrl);
            }
        }

        // Logged whether or not anything matched.
        AppLog.debug("%s cancel download task, url: %s", DownloadScheduler.class.getSimpleName(), downloadUrl);
    }

    /**
     * Clears the pending queue first. Then, under the scheduler lock, it copies the running tasks
     * into a separate list, cancels each with an empty URL and clears the table. scheduleNext runs
     * only after the lock is released.
     */
    private void cancelAll(long clientId) {

        DownloadEntry entry = (DownloadEntry) paramQueueManager.getOrCreate(clientId);
        entry.clear();

        DownloadScheduler drs = (DownloadScheduler) schedulerManager.getOrCreate(clientId);
        synchronized (drs.lock) {
            Enumeration<DownloadTask> list = drs.runningTasks.elements();
            ArrayList<DownloadTask> backup = new ArrayList<>();
            while (list.hasMoreElements()) {
                backup.add(list.nextElement());
            }
            for (DownloadTask task : backup) {
                task.cancel("");
            }
            backup.clear();
            drs.runningTasks.clear();
        }

        AppLog.debug("%s cancel all download task.", DownloadScheduler.class.getSimpleName());

        drs.scheduleNext();
    }

    /**
     * Returns true once the parameter is queued and scheduling is requested, not when the download
     * finishes. Invalid parameters return false, and any exception, including a JSON parse
     * failure, is swallowed and also gives false.
     */
    private boolean download(long clientId, String params) {
        try {
            DownloadParameter parameter = DownloadParameter.parseFromJson(params);
            if (!parameter.isValid()) {
                return false;
            }

            // A parameter without a service name is tagged with the download method name.
            if (TextUtils.isEmpty(parameter.getServiceName())) {
                parameter.setServiceName(SERVICE_API_DOWNLOAD);
            }

            DownloadEntry entry = (DownloadEntry) paramQueueManager.getOrCreate(clientId);
            entry.enqueue(parameter);

            DownloadScheduler scheduler = (DownloadScheduler) schedulerManager.getOrCreate(clientId);
            scheduler.scheduleNext();

            return true;
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public boolean doInvoke(DefaultSession client, String method, String param, String extra) {
        switch (method) {
            case SERVICE_API_DOWNLOAD:
                return download(client.clientId, param);
            case SERVICE_API_CANCEL:
                cancel(client.clientId, param);
                return true;
            case SERVICE_API_CANCELALL:
                cancelAll(client.clientId);
                return true;
        }
        return false;
    }

    @Override
    public void onRegistered(DefaultSession client) {
        // Both per-client objects are created here, so they exist before any method call from this
        // session.
        client.service = this;
        paramQueueManager.getOrCreate(client.clientId);
        schedulerManager.getOrCreate(client.clientId);
    }

    @Override
    public void onUnregister(DefaultSession client) {
        // A failure in cancelAll is ignored, so the scheduler is still stopped and both per-client
        // objects are still cleared and removed.
        try {
            cancelAll(client.clientId);
        } catch (Exception err) {

        }

        ((DownloadScheduler) schedulerManager.getOrCreate(client.clientId)).stop();

        DownloadEntry entry = (DownloadEntry) paramQueueManager.getOrCreate(client.clientId);
        entry.clear();
        // The scheduler is stopped and the entry cleared before both are removed from their
        // factories.
        schedulerManager.remove(client.clientId);
        paramQueueManager.remove(client.clientId);
    }
}
