/*
 * Extends the download listener contract with a method that attaches an HttpDownloadTask.
 */
package download.service;

import com.draronex.diagnostic.download.DownloadListener;
import com.draronex.diagnostic.download.HttpDownloadTask;

// Download service callback interface
public interface DownloadCallbackBinder extends DownloadListener {
  void setListener(HttpDownloadTask task);
}
