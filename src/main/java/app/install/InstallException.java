package app.install;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

/**
 * An install that stopped on a known condition; carries its details (reported to the UI as JSON)
 * and the package as far as it was parsed.
 */
public class InstallException extends Exception {
    private final Object details;
    private final DiagnosticPackageInfo packageInfo;

    public InstallException(String message, Object details, DiagnosticPackageInfo packageInfo) {
        super(message);
        this.details = details;
        this.packageInfo = packageInfo;
    }

    public Object getDetails() {
        return details;
    }

    public final DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }
}
