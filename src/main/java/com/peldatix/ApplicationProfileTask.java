/*
 * Serializes the plugin's application profile to JSON and returns it through the Cordova callback
 * as an OK result. fastjson's WriteMapNullValue keeps map entries whose value is null. If anything
 * throws, the message is written to profile.json.txt in the log directory and is also sent back
 * through callback.error.
 */
package com.peldatix;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;

import app.diagnosis.storage.AppLogPaths;
import app.files.FileUtils;
import logging.LogSettings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public final class ApplicationProfileTask implements Runnable {
   public final DiagnosticApplicationPlugin plugin;
   public final CallbackContext callback;

   public ApplicationProfileTask(DiagnosticApplicationPlugin plugin, CallbackContext callback) {
      this.plugin = plugin;
      this.callback = callback;
   }

   @Override
   public final void run() {
      try {
         String json = JSON.toJSONString(this.plugin.getApplicationProfile(), new SerializerFeature[]{SerializerFeature.WriteMapNullValue});
         // A null serialization result is replaced by "" so the plugin result always carries a
         // string.
         if(TextUtils.isEmpty(json)) {
            json = "";
         }

         PluginResult result = new PluginResult(PluginResult.Status.OK, json);
         this.callback.sendPluginResult(result);
      } catch (Exception e) {
         String message = "getApplicationProfile error>>>>" + e;
         String tag = LogSettings.tag;

         // A failure while writing the log file is swallowed so that the callback still receives
         // the error below.
         try {
            FileUtils.writeString(AppLogPaths.logsDir() + File.separator + "profile.json.txt", message, "", false);
         } catch (Exception ignored) {
         }

         this.callback.error(message);
      }
   }
}
