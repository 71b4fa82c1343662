/*
 * Queues a user-defined download of one URL into the app's external Downloads directory, with
 * progress shown. A successful enqueue returns without posting anything. Every failure path posts
 * a USER_DOWNLOAD_REPAIRDOWNLOAD event with state TASK_END, hasError true and zeroed counters.
 */
package com.peldatix;

import android.os.Environment;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.util.ArrayList;

import org.json.JSONArray;

import download.service.DownloadScheduler;

public final class UserDownloadTask implements Runnable {
   public final DiagnosticApplicationPlugin plugin;
   public final String url;

   public UserDownloadTask(DiagnosticApplicationPlugin plugin, String url) {
      this.plugin = plugin;
      this.url = url;
   }

   @Override
   public final void run() {
      DiagnosticApplicationPlugin plugin = this.plugin;
      Exception error;
      int errorCode = 0;

      try {
         // The single URL passes through a JSONArray and a list to become the urls array, so the
         // list holds one entry whenever getString succeeds.
         JSONArray array = new JSONArray();
         array.put(this.url);
         ArrayList list = new ArrayList();

         for(int i = 0; i < array.length(); ++i) {
            list.add(array.getString(i));
         }

         if(list.size() != 0) {
            String[] urls = new String[list.size()];
            list.toArray(urls);
            list.clear();
            // The scheduler is created once and stored on the plugin, so later downloads share it.
            if(plugin.downloadTaskManager == null) {
               plugin.downloadTaskManager = new DownloadScheduler(plugin.iApplicationContextCallback);
            }

            DownloadParameter parameter = new DownloadParameter();
            parameter.setServiceName("UserDefined");
            parameter.setShowProgress(true);
            parameter.setTargetDir(DiagnosticApplicationPlugin.applicationContext.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            parameter.setUrls(urls);
            if(plugin.downloadTaskManager.enqueue(parameter)) {
               return;
            }

            errorCode = 30102;
            throw new Exception("add download task failed.");
         }

         // Reached only when the URL list is empty.
         errorCode = 30101;
         throw new Exception("no urls.");
      } catch (Exception e) {
         error = e;
      }

      error.printStackTrace();
      // unexpected failures are reported with 30103
      int code = errorCode == 0 ? 30103 : errorCode;
      JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
      state.canceled = false;
      state.canceledNum = 0;
      state.currentSize = 0L;
      state.errorCode = code;
      state.errorText = error.getMessage();
      state.failedNum = 0;
      state.hasError = true;
      state.state = "TASK_END";
      state.successNum = 0;
      state.totalSize = 0L;
      state.url = null;
      JavascriptEvent event = new JavascriptEvent();
      event.setFrom("UserDefinedDownload");
      event.setData(state);
      event.setCode("USER_DOWNLOAD_REPAIRDOWNLOAD");
      plugin.retResult(event.toString(), true);
   }
}
