package app.install;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.ArrayList;

/**
 * Thrown by a non-forced install whose linked packages are not installed yet; carries the missing
 * ids and the parsed package.
 */
public final class DependencyNotReadyException extends Exception {
    private final ArrayList missing;
    private final DiagnosticPackageInfo packageInfo;

    public DependencyNotReadyException(ArrayList missing, DiagnosticPackageInfo packageInfo) {
        super("dependencies not ready: " + missing);
        this.missing = missing;
        this.packageInfo = packageInfo;
    }

    public final ArrayList getDetails() {
        return missing;
    }

    public final DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }
}
