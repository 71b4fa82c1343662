/*
 * Answers questions about the running package and its version, compares the DeviceCompat package
 * suffix against fixed names, and opens files or links by sending VIEW intents. openFile picks a
 * path by extension. An APK gets a FileProvider install intent that is started at once. A PDF gets
 * a FileProvider URI with read permission, and any other path must be an http link. The PDF and
 * link cases go through startActivitySafely, which turns a failed launch into false.
 * getPackageName also supplies the FileProvider authority.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * 应用相关
 */
public final class AppUtils {

   public static String cachedAuthority;

   /**
    * Falls back to an empty string if the package lookup fails or yields null, so openFile never
    * passes a null authority to FileProvider.
    */
   public static String getPackageName(Context context) {
      String packageName;
      try {
         packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         packageName = "";
      }

      if(packageName == null) {
         packageName = "";
      }

      return packageName;
   }

   public static String getVersionName(Context context) {
      String versionName = "";

      try {
         versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
      return versionName;
   }

   /**
    * Returns 0 when the package lookup fails.
    */
   public static int getVersionCode(Context context) {
      int versionCode = 0;

      try {
         versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }

      return versionCode;
   }

    /**
     * AnyScan软件包
     */
    public static boolean isAnyscanDevice() {
        boolean result=false;
        // True only when the suffix for the app context is exactly ANYSCAN or XTOOLANYSCAN; the
        // comparison is case-sensitive.
        if (TextUtils.equals(DeviceCompat.getPackageSuffix(AppContextProvider.getContext()), "ANYSCAN")
                || TextUtils.equals(DeviceCompat.getPackageSuffix(AppContextProvider.getContext()), "XTOOLANYSCAN")) {
            result=true;
        }
        return result;
    }

    /**
     * 是否为SmartBT
     */
    public static boolean isSmartBt() {
        boolean result=false;
        if (TextUtils.equals(DeviceCompat.getPackageSuffix(AppContextProvider.getContext()), "SMARTBT")) {
            result=true;
        }
        return result;
    }

   /**
    * A null intent, or any exception thrown by startActivity, yields false instead of propagating.
    */
   public static boolean startActivitySafely(Context context, Intent intent) {
      boolean started = false;
      if(intent != null) {
         try {
            context.startActivity(intent);
            started = true;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return started;
   }

   public static boolean openFile(Context context, String path, String mimeType) {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri uri;
      // Lower-casing with Locale.ENGLISH makes the extension test case-insensitive without
      // locale-specific case rules, so REPORT.PDF counts as a PDF.
      if(!path.toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
         if(path.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
            File pdfFile;
            if(!path.startsWith("file://")) {
               pdfFile = new File(path);
               "file://".concat(path);
            } else {
               pdfFile = new File(path.substring(7));
            }

            uri = FileProvider.getUriForFile(context, getPackageName(context), pdfFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The caller's mimeType is replaced, so a PDF always opens as application/pdf.
            mimeType = "application/pdf";
         } else {
            // Only paths starting with http, which covers https, are opened; any other path that
            // is neither an APK nor a PDF is logged and rejected.
            if(!path.startsWith("http")) {
               Log.e("AppUtils", "cannot open:" + path);
               return false;
            }

            uri = Uri.parse(path);
         }
      } else {
         File apkFile;
         if(path.startsWith("file://")) {
            apkFile = new File(path.substring(7));
         } else {
            apkFile = new File(path);
         }

         String authority = getPackageName(context);
         String apkPath = apkFile.getPath();
         Intent installIntent = new Intent("android.intent.action.VIEW");
         installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         Uri apkUri = FileProvider.getUriForFile(context, authority, new File(apkPath));
         installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
         // Started directly rather than through startActivitySafely, so a failed launch surfaces
         // as an exception instead of false.
         context.startActivity(installIntent);
         return true;
      }

      // A null or empty mimeType leaves type resolution to the URI alone.
      if(!TextUtils.isEmpty(mimeType)) {
         intent.setDataAndType(uri, mimeType);
      } else {
         intent.setData(uri);
      }

      return startActivitySafely(context, intent);
   }
}
