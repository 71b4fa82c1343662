package app.install;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;

/** Told by PackageInstaller.notifyListeners when an install or an uninstall has finished. */
public interface PackageInstallListener {
    void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args);

    void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args);
}
