package download.service;

import android.text.TextUtils;

import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.framework.MessageQueue;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;


import java.util.concurrent.ConcurrentHashMap;

public final class DownloadScheduler {

  public final app.download.DownloadScheduler worker;

  public DownloadScheduler(DownloadCallbackBinder callback) {
    app.download.DownloadScheduler service = new app.download.DownloadScheduler("DownloadTSchr$1");
    // Create new message queue
    MessageQueue queue = new MessageQueue();

    service.source = queue;

    service.target = callback;

    service.holder = new ConcurrentHashMap();

    this.worker = service;
    service.start();
  }

  /**
   * Enqueue download task
   *
   * @param parameter Download parameters
   * @return Whether task was accepted
   */
  public final boolean enqueue(DownloadParameter parameter) {
    // Validate parameters
    if (!parameter.isValid()) {
      return false;
    }

    // Set default service name if not provided
    if (TextUtils.isEmpty(parameter.getServiceName())) {
      parameter.setServiceName("STANDALONE_DOWNLOAD");
    }

    app.download.DownloadScheduler service = this.worker;
    // Enqueue task
    ((MessageQueue) service.source).enqueue(parameter);
    try {
      // If dispatcher is running, schedule immediately
      if (service.running.get()) {
        service.getHandler().sendEmptyMessage(1987);
      }
      return true;
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * Invokes a method of the download service (added for its callers in the shell and the package
   * updater): "draronex.download.cancel" cancels the download of url, "draronex.download.cancelall"
   * drops the queued requests and cancels every running task. Neither method uses invokeId.
   */
  public final void call(String method, String url, String invokeId) {
    app.download.DownloadScheduler service = this.worker;
    ConcurrentHashMap<String, DownloadTask> tasks = (ConcurrentHashMap<String, DownloadTask>) service.holder;
    if ("draronex.download.cancelall".equals(method)) {
      ((MessageQueue) service.source).pending.clear();
      for (DownloadTask task : tasks.values()) {
        task.cancel(null);
      }
    } else if ("draronex.download.cancel".equals(method) && !TextUtils.isEmpty(url)) {
      for (DownloadTask task : tasks.values()) {
        if (url.equals(task.taskUrl)) {
          // a task is held under its first url: cancelling that one ends the whole task
          task.cancel(null);
        } else if (task.parameter != null && java.util.Arrays.asList(task.parameter.getUrls()).contains(url)) {
          task.cancel(url);
        }
      }
    }
  }
}
