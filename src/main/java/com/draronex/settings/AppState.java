package com.draronex.settings;

import com.draronex.dcloud.models.LoginServiceResult;

/**
 * The app's runtime state: the settings store, the network and service flags, the login of the
 * current cloud session and the versions of the app and of its web UI.
 */
public class AppState {

    public SettingsStore productInfo;
    public volatile boolean networkAvailable;
    /** Whether the diagnosis (DAVM) service is up. */
    public volatile boolean serviceAvailable;
    /** Whether a package that cannot run (missing package or master) is uninstalled (DiagnosticRunner). */
    public volatile boolean removable;
    public LoginServiceResult loginResult;
    public String appVersion;

    /** Version name of the installed web UI package, or null when none is installed. */
    public final String getUiVersion() {
        UIPackage uiPackage = productInfo == null ? null : productInfo.getUiPackage();
        return uiPackage == null ? null : uiPackage.getVersionName();
    }
}
