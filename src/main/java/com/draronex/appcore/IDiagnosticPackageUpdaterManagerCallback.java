package com.draronex.appcore;

import java.util.ArrayList;

/**
 * Callbacks of DiagnosticPackageUpdater (registered in its callbacks list).
 */
public interface IDiagnosticPackageUpdaterManagerCallback {

    /**
     * The states of a new update run (RemotePackageState items).
     */
    void updaterStateListPrepared(ArrayList states);

    /**
     * States that changed since the last call (RemotePackageState items).
     */
    void updaterStatesChanged(ArrayList states);
}
