/*
 * Chooses the UI package path to report to the page. When a local UI exists, its path is kept
 * unless the skip flag clears it or the embedded UI has to be installed. Without a local UI, the
 * embedded one is installed. The result is always OK, with "" when no path is available.
 */
package com.peldatix;

import android.text.TextUtils;

import com.draronex.settings.UIPackage;

import com.draronex.diagnostic.framework.DataUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public final class UiPackageInstaller implements Runnable {
   public final DiagnosticApplicationPlugin plugin;
   public final CallbackContext callback;

   public UiPackageInstaller(DiagnosticApplicationPlugin plugin, CallbackContext callback) {
      this.plugin = plugin;
      this.callback = callback;
   }

   @Override
   public final void run() {
      DiagnosticApplicationPlugin plugin = this.plugin;
      String uiPath = plugin.getLocalNewestUI();
      if(!TextUtils.isEmpty(uiPath)) {
         if(plugin.myApplication.config.skipUiInstall) {
            uiPath = "";
         } else {
            UIPackage installed = DiagnosticApplicationPlugin.applicationContext.settings.state.productInfo.getUiPackage();
            // The embedded UI is installed when nothing is recorded as installed, when the
            // installed version name is empty, or when the embedded version compares greater.
            if(installed == null || TextUtils.isEmpty(installed.getVersionName())
                  || DataUtils.compareVersions(DiagnosticApplicationPlugin.applicationContext.uiVersionInfo.getEmbeddedVersion(), installed.getVersionName()) > 0) {
               uiPath = plugin.installEmbededUI();
            }
         }
      } else {
         uiPath = plugin.installEmbededUI();
      }

      PluginResult result = new PluginResult(PluginResult.Status.OK, !TextUtils.isEmpty(uiPath) ? uiPath : "");
      this.callback.sendPluginResult(result);
   }
}
