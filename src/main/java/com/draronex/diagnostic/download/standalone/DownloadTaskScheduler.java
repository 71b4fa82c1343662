/*
 * Pulls download requests from a queue on the scheduler's own handler thread and runs each one as
 * a downloader on an executor group of three threads. Producers add DownloadParameter entries
 * through getQueueWriter, and scheduleDownload posts a message. handleMessage dequeues at most one
 * entry, starts it, then posts again, so the loop keeps polling while the machine is running,
 * sleeping 20 ms when the queue is empty. Running downloaders sit in a map keyed by their first
 * URL, which rejects duplicate starts and lets cancel find a worker. Downloader callbacks are
 * forwarded to the listener, and a downloader leaves the map once all of its URLs are accounted
 * for.
 */
package com.draronex.diagnostic.download.standalone;

import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.DownloaderFactory;
import com.draronex.diagnostic.download.IDownloadNotificationAction;
import com.draronex.diagnostic.fwcom.AdvanceQueue;
import com.draronex.diagnostic.fwcom.AdvanceQueueWriter;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 下载任务计划管理器
 *
 */
public class DownloadTaskScheduler extends ScheduleMachine implements IDownloadNotificationAction {
    private static final String TAG = "DownloadTaskScheduler";

    /**
     * Thread count of the executor group built in the constructor, which bounds how many
     * downloaders run at the same time.
     */
    private static final int MAX_WORKTHREAD = 3;
    private IDownloadTaskListener listener;
    private AdvanceQueue<DownloadParameter> queue = new AdvanceQueue<DownloadParameter>();
    /**
     * Keyed by the first URL of each downloader's parameter; entries are added in handleMessage
     * and removed in onDownloadCompleted.
     */
    private ConcurrentHashMap<String, DownloaderBase> runDownloaders;
    private EventExecutorGroup executors;

    public DownloadTaskScheduler(IDownloadTaskListener listener) {
        super("DownloadTSchr$1");
        this.listener = listener;
        this.executors = new DefaultEventExecutorGroup(MAX_WORKTHREAD);
        this.runDownloaders = new ConcurrentHashMap<String, DownloaderBase>();
    }

    /**
     * Writer side of the request queue; handleMessage is the only place that dequeues.
     */
    public AdvanceQueueWriter<DownloadParameter> getQueueWriter() {
        return this.queue.getWriter();
    }

    /**
     * Drives one more handleMessage pass; does nothing once the machine has stopped, and any
     * exception from posting is swallowed. handleMessage does not look at the 1987 value.
     */
    public void scheduleDownload() {
        try {
            if (!this.isRunning()) return;
            getScheduleHandler().sendEmptyMessage(1987);
        } catch (Exception e) {
        }
    }


    /**
     * Scans the running downloaders for the first whose URL list contains downloadUrl and cancels
     * only that URL on it; a request still waiting in the queue is not touched, and the log line
     * is written even when nothing matched.
     */
    public void cancel(String downloadUrl) {
        DownloaderBase worker = null;
        Enumeration<DownloaderBase> enums = this.runDownloaders.elements();
        while (enums.hasMoreElements()) {
            DownloaderBase item = enums.nextElement();
            String[] urls = item.getParameter().getUrls();
            for (String url : urls) {
                if (url.equals(downloadUrl)) {
                    worker = item;
                    break;
                }
            }

            // The inner break only leaves the URL loop; this one ends the scan over downloaders.
            if (worker != null) break;
        }

        if (worker != null) worker.cancel(downloadUrl);
        Log.i(TAG, "cancel " + downloadUrl);
    }

    public void cancelAll() {
        Enumeration<DownloaderBase> enums = this.runDownloaders.elements();
        // The running downloaders are copied to a list before any cancel call, and each is then
        // cancelled with an empty string; queued requests are left in the queue.
        List<DownloaderBase> workers = new ArrayList<DownloaderBase>();
        while (enums.hasMoreElements()) workers.add(enums.nextElement());
        for (DownloaderBase downloader : workers) downloader.cancel("");
        workers.clear();
        Log.i(TAG, "cancel all");
    }

    @Override
    protected void handleMessage(Message msg) {
        // Takes one entry per pass; the 20 ms sleep on an empty queue keeps the self-rescheduling
        // loop from spinning.
        DownloadParameter parameter = this.queue.dequeue();
        if (parameter == null) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "there is a download request,first url:" + parameter.getUrls()[0]);

            String startupDownloadUrl = parameter.getUrls()[0];
            // Only the first URL is compared, so two requests starting with the same URL while the
            // first is still in the map cause the second to be dropped, not re-queued.
            if (this.runDownloaders.containsKey(startupDownloadUrl)) {
                Log.w(TAG, "repeat download task for：" + startupDownloadUrl + ",canceled.");
                this.scheduleDownload();
                return;
            }
            DownloaderBase downloader = DownloaderFactory.getDownloader(startupDownloadUrl);
            downloader.setAction(this);
            downloader.setParameter(parameter);
            downloader.setCanceled(false);
            downloader.setName(startupDownloadUrl);
            // Registered under the same first-URL key that setName used, which onDownloadCompleted
            // relies on to remove it.
            this.runDownloaders.put(startupDownloadUrl, downloader);
            this.executors.submit(downloader);
        }
        this.scheduleDownload();
    }

    @Override
    public void onDownloadStart(DownloaderBase downloader,
                                DownloadNotification data) {
        if (this.listener != null)
            this.listener.onDownloadStart(downloader, data);
    }

    @Override
    public void onDownloadCompleted(DownloaderBase downloader,
                                    DownloadNotification data) {
        int nTotal = downloader.getParameter().getUrls().length;
        int nCancel = downloader.getCancelledNum();
        int nCompleted = downloader.getCompletedNum();
        int nFailed = downloader.getFailedNum();
        // For example, 3 URLs with 2 completed and 1 failed gives 3 <= 2 + 0 + 1, so the
        // downloader counts as finished.
        boolean allFinished = (nTotal <= nCompleted + nCancel + nFailed);

        if (allFinished) {
            // getName returns the first URL set in handleMessage, matching the map key.
            this.runDownloaders.remove(downloader.getName());
        }

        if (this.listener != null) {
            this.listener.onDownloadCompleted(downloader, data);
            if (allFinished) {
                // Fires only after the per-URL onDownloadCompleted for the call that finished the
                // last URL.
                this.listener.onDownloadTaskCompleted(downloader);
            }
        }
    }

    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader,
                                          DownloadNotification data) {
        if (this.listener != null)
            this.listener.onDownloadProgressChanged(downloader, data);
    }
}
