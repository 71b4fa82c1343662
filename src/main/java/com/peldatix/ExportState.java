package com.peldatix;

import R.StringHelper;
import android.app.ProgressDialog;
import android.text.TextUtils;

import app.diagnosis.storage.ReportPaths;
import app.hotspot.HotspotController;
import app.screenshot.ScreenshotBridge;
import com.draronex.diagnostic.framework.AppContextProvider;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.cordova.engine.SystemWebView;

/**
 * Holds the state of the export flow and builds sanitised export paths.
 */
public final class ExportState {
    public HotspotController fileCallback;
    public ScreenshotBridge tempHolder;
    public ProgressDialog progressDialog;
    public String currentPath;
    public SystemWebView webView;

    /**
     * Builds a sanitised on-disk path for {@code currentPath}: the base name
     * reduced to letters, digits and apostrophes (max 50 chars) followed by its
     * original extension, under the reports directory.
     */
    public static String buildExportPath(String currentPath) {
        if (TextUtils.isEmpty(currentPath)) {
            return "";
        }
        String rptDirectory = ReportPaths.reportsDir(AppContextProvider.getApplicationContext());
        String name;
        // Under the reports directory the name keeps any subfolders, and their slashes are then
        // stripped. For example, reports dir "/r" and path "/r/sub/My Report-1.pdf" give
        // "/r/subMyReport1.pdf".
        if (currentPath.contains(rptDirectory)) {
            name = currentPath.substring(rptDirectory.length() + 1);
        } else {
            int lastSlash = currentPath.lastIndexOf("/");
            if (lastSlash > -1) {
                name = currentPath.substring(lastSlash + 1);
            } else {
                name = new File(currentPath).getName();
            }
        }
        // The name must contain a dot; ext keeps the dot, as in ".pdf".
        int lastDot = name.lastIndexOf(".");
        String ext = name.substring(lastDot);
        String base = name.substring(0, lastDot);
        // Spaces, punctuation and non-ASCII letters are dropped; if nothing is left, the file name
        // is just the extension.
        String cleaned = Pattern.compile("[^0-9a-zA-Z']").matcher(base).replaceAll("").trim();
        // Names longer than 50 characters are cut to their first 50.
        if (!TextUtils.isEmpty(cleaned) && cleaned.length() > 50) {
            cleaned = cleaned.substring(0, 50);
        }
        return StringHelper.newBuilderFrom(rptDirectory).append(File.separator).append(cleaned).append(ext).toString();
    }
}
