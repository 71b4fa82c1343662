package download.service;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.MessageQueue;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import scheduler.DownloadScheduler1;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadScheduler {

  public final DownloadScheduler1 worker;

  public DownloadScheduler(DownloadCallbackBinder callback) {
    DownloadScheduler1 service = new DownloadScheduler1("DownloadTSchr$1");
    // Create new message queue
    MessageQueue queue = new MessageQueue();

    service.queue = queue;

    service.target = callback;

    service.app = new ConcurrentHashMap();

    this.worker = service;
    service.startWorker();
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

    DownloadScheduler1 service = this.worker;
    // Enqueue task
    ((MessageQueue) ((MessageQueue) service.queue).getConfig().pending).enqueue(parameter);
    try {
      // If dispatcher is running, schedule immediately
      if (((AtomicBoolean) service.isRunning).get()) {
        service.getHandler().sendEmptyMessage(1987);
      }
      return true;
    } catch (Exception e) {
      return true;
    }
  }
}
