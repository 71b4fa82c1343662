/*
 * Starts an app by id on behalf of the page. Four virtual ids are handled locally. For these, a
 * code-14 message whose body is an end message with errorCode 0 and reportId -1 goes through the
 * application callback. Then the matching companion app is launched if it is installed. If it is
 * not installed, an EXT_APP_MISSED event with the expected package name and a resource URL is
 * posted instead. Every other id goes to appManager.startApp with the stored flags and arguments.
 * Exceptions are only printed, so the caller gets no failure signal.
 */
package com.peldatix;

import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.DiagnosticAppHelper;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class ExternalAppLauncher implements Runnable {
   public final DiagnosticApplicationPlugin plugin;
   public final String appId;
   public final CallbackContext callback;
   public final String path;
   public final int flags;
   public final String[] args;

   public ExternalAppLauncher(DiagnosticApplicationPlugin plugin, String appId, CallbackContext callback, String path, int flags, String[] args) {
      this.plugin = plugin;
      this.appId = appId;
      this.callback = callback;
      this.path = path;
      this.flags = flags;
      this.args = args;
   }

   @Override
   public final void run() {
      String path = this.path;
      DiagnosticApplicationPlugin plugin = this.plugin;
      String appId = this.appId;

      try {
         HashMap cache = DiagnosticAppHelper.resultCache;
         boolean virtualApp = false;
         if(!TextUtils.isEmpty(appId)) {
            switch(appId) {
            case "LXH_VIR_SCREENRECORDER":
            case "LXH_VIR_OBDPREVIEW":
            case "LXH_VIR_PDF_READER":
            case "LXH_VIR_PDF_FILE":
               virtualApp = true;
               break;
            default:
               break;
            }
         }

         // The end message is sent before the launch attempt, so the page receives it whether or
         // not the companion app turns out to be installed.
         if(virtualApp) {
            EndMessage endMessage = new EndMessage();
            endMessage.errorCode = 0;
            endMessage.errorText = "R.text.DIAGNOSEEND";
            endMessage.reportId = -1;
            DiagnosticMessage message = new DiagnosticMessage();
            message.setAppId(appId);
            message.setBody(JSON.toJSONString(endMessage));
            message.setCode(14);
            plugin.iApplicationContextCallback.onMessage(message);
            if(DiagnosticAppHelper.launchAppIfInstalled(DiagnosticApplicationPlugin.applicationContext, appId)) {
               // For this id, the main-thread handler gets message what=3 after a 500 ms delay,
               // and nothing else is done here.
               if(appId.equals("LXH_VIR_OBDPREVIEW")) {
                  Message delayed = plugin.mainThreadHandler.obtainMessage(3);
                  plugin.mainThreadHandler.sendMessageDelayed(delayed, 500L);
                  return;
               }

               // For this id, the downloaded file path is opened through openUrl with a
               // two-element array of the path and an empty string, using this task's callback.
               if(appId.equals("LXH_VIR_PDF_FILE")) {
                  String file = DiagnosticAppHelper.getDownloadFilePath(DiagnosticApplicationPlugin.applicationContext, appId);
                  JSONArray array = new JSONArray();
                  array.put(file);
                  array.put("");
                  plugin.openUrl(this.callback, array);
               }

               return;
            }

            // tell the page which external app is missing
            JavascriptEvent.ExternalApp app = new JavascriptEvent.ExternalApp();
            app.appId = appId;
            String packageName = null;
            // The switch lists the same four ids as above, so packageName is set for every id that
            // reaches this branch; the default case would leave it null.
            if(!TextUtils.isEmpty(appId)) {
               switch(appId) {
               case "LXH_VIR_SCREENRECORDER":
                  packageName = "com.communication.endoscope";
                  break;
               case "LXH_VIR_OBDPREVIEW":
                  packageName = "com.ralmezo.padpreview";
                  break;
               case "LXH_VIR_PDF_READER":
                  packageName = "com.diagnosishelper.A30ProPdfReader";
                  break;
               case "LXH_VIR_PDF_FILE":
                  packageName = "com.peldatix.product.manual";
                  break;
               default:
                  break;
               }
            }

            app.packageName = packageName;
            app.url = DiagnosticAppHelper.resolveResourceKey(DiagnosticApplicationPlugin.applicationContext, appId);
            JavascriptEvent event = new JavascriptEvent();
            event.setCode("EXT_APP_MISSED");
            event.setData(app);
            event.setFrom("runEx");
            plugin.retResult(JSON.toJSONString(event), true);
         } else {
            // An empty or null path is passed on as "", so startApp receives an empty string
            // rather than null for it.
            if(TextUtils.isEmpty(path)) {
               DiagnosticApplicationPlugin.applicationContext.appManager.startApp(appId, "", this.flags, this.args);
            } else {
               DiagnosticApplicationPlugin.applicationContext.appManager.startApp(appId, path, this.flags, this.args);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
