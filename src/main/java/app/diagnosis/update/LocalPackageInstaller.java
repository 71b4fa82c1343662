/*
 * Handles the end of installing one local package archive and works out where that package lives
 * on disk. matchVehiclePath is fed file names and fills packagePath, vehicleName and vehiclePath
 * from the first name that matches the vehicle layout. onInstallCompleted then deletes the source
 * archive and creates a license if the package folder lacks license.dat. It also bumps a counter
 * shared with sibling installers and dismisses the progress notifier once that counter reaches
 * maxCount.
 */
package app.diagnosis.update;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import animation.ProgressNotifier;
import app.files.FileUtils;
import R.StringHelper;

import java.io.File;

public final class LocalPackageInstaller {
    public final DiagnosisStorage storage;
    public final String rootDir;
    /**
     * A single-element array shared between installers, so each completion increments one common
     * count.
     */
    public final int[] counter;
    public final int maxCount;
    public final ProgressNotifier callback;
    public final File sourceFile;
    public String vehicleName;
    public String packagePath;
    public String vehiclePath;

    public void onInstallCompleted() {
        String tag = DiagnosisStorage.tag;
        File sourceFile = this.sourceFile;
        Log.i(tag, "Completed installing local package " + sourceFile.getName());
        int[] counter = this.counter;
        // This is incremented before the threshold check below, so whichever call brings the count
        // to maxCount is the one that dismisses the notifier.
        counter[0] = counter[0] + 1;
        String srcPath = sourceFile.getAbsolutePath();
        FileUtils.deleteFile(srcPath);
        // packagePath is set only when matchVehiclePath found a match; without it no license is
        // generated.
        if (!TextUtils.isEmpty(this.packagePath)) {
            boolean licenseExists = FileUtils.isPathUsable(this.packagePath + java.io.File.separator + "license.dat");
            if (!licenseExists) {
                Context ctx = AppContextProvider.getContext();
                String deviceSerial = DeviceCompat.getSerialNo(ctx);
                // The license is tied to this device's serial number, and its result is only
                // logged.
                Log.i(tag, "Local package license generate result: " + PackageTool.GenerateLicense(this.packagePath, deviceSerial));
            }
        }
        if (counter[0] >= this.maxCount) {
            this.callback.dismiss();
        }
    }

    public void matchVehiclePath(String fileName) {
        // Runs only until packagePath is set, so the first matching name decides all three paths
        // and later calls do nothing.
        if (TextUtils.isEmpty(this.packagePath)) {
            // Matches Vehicles/<word>/<up to two word chars>_<word>/V<digits><any one
            // char><digits>/, for example Vehicles/EU/AB_Car/V1.02/.
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("Vehicles/\\w*/\\w{0,2}_\\w*/V\\d+(.\\d+)/");
            java.util.regex.Matcher matcher = pattern.matcher(fileName);
            boolean found = matcher.find();
            if (found) {
                String matched = matcher.group();
                this.packagePath = matched;
                String dirPart = StringHelper.substringRange(1, 0, matched);
                this.packagePath = dirPart;
                // vehicleName and vehiclePath are derived only when no name was preset. If one was
                // preset, vehiclePath stays null and is not prefixed below.
                if (TextUtils.isEmpty(this.vehicleName)) {
                    String[] segments = dirPart.split("/");
                    // Takes the third slash-separated segment: for Vehicles/EU/AB_Car/V1.02 it is
                    // AB_Car. vehiclePath then becomes Vehicles/EU/AB_Car, cut just after the
                    // first occurrence of that name.
                    String modelName = segments[2];
                    this.vehicleName = modelName;
                    int end = this.packagePath.indexOf(this.vehicleName) + this.vehicleName.length();
                    this.vehiclePath = this.packagePath.substring(0, end);
                }
                if (!TextUtils.isEmpty(this.vehiclePath)) {
                    this.vehiclePath = StringHelper.newBuilderFrom(this.rootDir).append(java.io.File.separator).append(this.vehiclePath).toString();
                }
                // Both relative paths are made absolute by prefixing rootDir and the separator.
                if (!TextUtils.isEmpty(this.packagePath)) {
                    this.packagePath = StringHelper.newBuilderFrom(this.rootDir).append(java.io.File.separator).append(this.packagePath).toString();
                }
            }
        }
    }

    public LocalPackageInstaller(DiagnosisStorage storage, String rootDir, int[] counter, int maxCount, ProgressNotifier callback, java.io.File sourceFile) {
        this.storage = storage;
        this.rootDir = rootDir;
        this.counter = counter;
        this.maxCount = maxCount;
        this.callback = callback;
        this.sourceFile = sourceFile;
        this.vehicleName = null;
        this.packagePath = null;
        this.vehiclePath = null;
    }
}
