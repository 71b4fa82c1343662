/*
 * Resolves a Diagnosis folder under the app's external files directory and keeps it as a File. The
 * constructor creates the folder when it does not exist yet.
 */
package com.peldatix;

import android.os.Environment;

import app.files.FileUtils;

import com.draronex.diagnostic.framework.AppContextProvider;

import java.io.File;

// Diagnosis directory management
public final class DiagnosisDirectory {

  public final File directory;

  public DiagnosisDirectory() {
    Environment.getExternalStorageDirectory().getPath();

    File externalFilesDir = AppContextProvider.getContext().getExternalFilesDir(null);
    // If getExternalFilesDir returns null, the concatenation gives "null/Diagnosis", a relative
    // path.
    String path = externalFilesDir + "/Diagnosis";

    File diagnosisDir = new File(path);

    this.directory = diagnosisDir;

    if (!diagnosisDir.exists()) {
      FileUtils.ensureDirectory(path);
    }
  }
}
