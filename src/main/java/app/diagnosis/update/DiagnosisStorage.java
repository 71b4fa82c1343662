/*
 * Builds diagnosisDir from the app's external files directory plus /Diagnosis when constructed,
 * and creates that directory if it is missing.
 */
package app.diagnosis.update;

import android.content.Context;

import animation.StartPage;
import app.files.FileUtils;

import com.draronex.diagnostic.framework.AppContextProvider;

import java.io.File;

public final class DiagnosisStorage {
    public static final String tag = StartPage.class.getSimpleName();

    public final File diagnosisDir;

    public DiagnosisStorage() {
        Context context = AppContextProvider.getContext();
        File filesDir = context.getExternalFilesDir(null);
        String path = filesDir + "/Diagnosis";
        File newFile = new File(path);
        this.diagnosisDir = newFile;
        // The File is stored before this check, so diagnosisDir is set even if the directory
        // cannot be created.
        if (!newFile.exists()) {
            FileUtils.ensureDirectory(path);
        }
    }
}
