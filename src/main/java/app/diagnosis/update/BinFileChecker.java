/*
 * Decides whether a .bin file named by the caller must be copied or refreshed in the directory
 * held in dir. A name needs work when the local copy is unusable, or when its version is older
 * than the bundled asset's version.
 */
package app.diagnosis.update;

import android.text.TextUtils;

import animation.StartPage;
import app.comm.PackageLoader;
import app.files.FileUtils;
import R.StringHelper;
import com.draronex.settings.AppState;

public final class BinFileChecker {
    public static final String tag = StartPage.class.getSimpleName();
    public AppState settings;
    public String dir;

    public final boolean isBinFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        // Only all-lowercase or all-uppercase extensions count, so a name like fw.Bin returns
        // false.
        boolean endsWithBin = fileName.endsWith(".bin") || fileName.endsWith(".BIN");
        if (!endsWithBin) {
            return false;
        }
        StringBuilder pathBuilder = new StringBuilder();
        StringBuilder prependedPath = pathBuilder.append(this.dir);
        String filePath = StringHelper.appendStringString(prependedPath, java.io.File.separator, fileName);
        boolean fileExists = FileUtils.isPathUsable(filePath);
        // A missing or unusable local file needs installing, so its version is never read.
        if (!fileExists) {
            return true;
        }
        // Equal versions return false, so only a strictly newer asset triggers an update; for
        // example, local 3 against asset 5 gives true.
        int fileVersion = PackageLoader.readFileVersion(fileName, filePath);
        int assetVersion = PackageLoader.readAssetVersion(fileName);
        return fileVersion < assetVersion;
    }
}
