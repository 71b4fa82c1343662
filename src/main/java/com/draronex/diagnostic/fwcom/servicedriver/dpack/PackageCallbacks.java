package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * What DiagnosticPackageManager reports of the package service: the connection, package
 * queries and the install and uninstall events.
 */
public interface PackageCallbacks {

    void onConnected();

    void onDisconnected();

    void onPackageInfo(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification notification);

    void onPackageTree(DiagnosticPackageMenuNode node, DiagnosticPackageServiceNotification notification);

    void onInstallPreparing(DiagnosticPackageInstallerEventArguments eventArguments);

    void onInstallProgress(DiagnosticPackageInstallerEventArguments eventArguments);

    void onInstallResult(String applicationId, String uri, boolean isUpdate, boolean success, int errorCode, String errorText);

    void onOtherCompleted(DiagnosticPackageInstallerEventArguments eventArguments);

    void onUninstallResult(String applicationId, int errorCode, String errorText, boolean success);
}
