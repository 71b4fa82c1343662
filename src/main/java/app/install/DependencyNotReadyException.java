package app.install;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.ArrayList;

/**
 * Thrown by a non-forced install whose linked packages are not installed yet; the details are the
 * missing package ids.
 */
public final class DependencyNotReadyException extends InstallException {
    public DependencyNotReadyException(ArrayList missing, DiagnosticPackageInfo packageInfo) {
        super("dependencies not ready: " + missing, missing, packageInfo);
    }

    @Override
    public final ArrayList getDetails() {
        return (ArrayList) super.getDetails();
    }
}
