package com.peldatix;

import java.io.File;

import app.diagnosis.storage.DiagnosisPaths;
import com.draronex.diagnostic.framework.AppContextProvider;

/**
 * The folder where diagnosis packages (zip) are put for a local install; null when it does not
 * exist.
 */
public final class LocalPackageFinder {

    public final File localDir;

    public LocalPackageFinder() {
        File dir = new File(DiagnosisPaths.diagnosisDir(AppContextProvider.getContext()), "LocalPackages");
        this.localDir = dir.isDirectory() ? dir : null;
    }
}
