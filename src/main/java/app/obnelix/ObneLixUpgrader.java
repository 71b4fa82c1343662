/*
 * Runs a background check for a newer remote database on a HandlerMachine and downloads it when
 * found; the kind field chooses which check runs. scheduleUpgradeCheck posts message 1987 only
 * while pending is true, and clears pending first. handleMessage sets pending back to true and
 * calls stop() when its check ends, so calls made while a check is outstanding send nothing. Kind
 * 0 queries with searchVinDatabase, compares the result against a version text file and downloads
 * straight to the OTA task's database path. Any other kind calls upgradeVinDatabase and compares
 * against the loaded VINDatabase version. It then downloads into a temporary file, renames that
 * file into place and hands the archive to an install handler.
 */
package app.obnelix;

import app.download2.Downloader;
import app.download2.OkHttpUtil;
import app.download2.RequestConfigHolder;
import app.files.FileUtils;
import app.ota.OtaUpdateTask;
import app.mireza.MireZa;
import vin.install.BroadcastInstallHandler;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.dcloud.VinDatabaseService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.VinDatabaseVersionResult;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.settings.ModelProfile;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;

public final class ObneLixUpgrader extends HandlerMachine {
    /**
     * Chooses the branch in handleMessage and scheduleUpgradeCheck: 0 for the vehicle database
     * file, any other value for the VIN database archive and install.
     */
    public final int kind;
    /**
     * Read inside handleMessage, so it must be assigned before the first 1987 message is handled;
     * kind 0 uses its otaUpdateTask, other kinds its mireZa store.
     */
    public AppCore appCore;
    /**
     * True while no check is outstanding; nothing here creates it, so it must be assigned before
     * scheduleUpgradeCheck or handleMessage runs.
     */
    public AtomicBoolean pending;

    public ObneLixUpgrader(String log, int k) {
        super(log);
        this.kind = k;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (kind) {
            case 0:
                // Messages other than 1987 are ignored, and pending and the machine are left
                // untouched.
                if (msg.what == 1987) {
                    AppCore core = appCore;
                    core.otaUpdateTask.copyVehicleDb();
                    VinDatabaseService vdbUpgrade = null;
                    try {
                        vdbUpgrade = new VinDatabaseService(ModelProfile.getVinDatabaseUri());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the service cannot be built the check is skipped, but pending is still
                    // reset below, so a later schedule can retry.
                    if (vdbUpgrade == null) {
                        Log.d("VDBUpgrader", "check remote vin db,but can not new VinDatabaseUpgradeService.");
                    } else {
                        StateResult<VinDatabaseVersionResult> checkRes = vdbUpgrade.searchVinDatabase();
                        if (checkRes == null) {
                            Log.d("VDBUpgrader", "check remote vehicle db,but no response,check network or server ready.");
                        } else if (checkRes.code != 0) {
                            Log.d("VDBUpgrader", "check remote vehicle db,but response error:" + checkRes.code + ",is server ready?");
                        } else if (checkRes.data == null) {
                            Log.d("VDBUpgrader", "check remote vehicle db,but response data empty,is server ready?");
                        } else {
                            if (!TextUtils.isEmpty(checkRes.data.ver) && !TextUtils.isEmpty(checkRes.data.url)) {
                                String fv = checkRes.data.ver;
                                // Keeps only the text after the last '=', e.g. "ver=2.1.0" becomes
                                // "2.1.0", which matches the bare form written to the version file
                                // below.
                                if (fv.contains("=")) {
                                    fv = fv.substring(fv.lastIndexOf("=") + 1);
                                }
                                OtaUpdateTask otaUpdateTask = core.otaUpdateTask;
                                File file = new File(otaUpdateTask.getVersionPath());
                                // A missing version file is compared as an empty string; only a
                                // negative result leads to a download.
                                int cmp = DataUtils.compareVersions(!file.exists() ? "" : FileUtils.readText(file, "UTF-8"), fv);
                                if (cmp < 0) {
                                    try {
                                        Downloader.download(checkRes.data.url, otaUpdateTask.getDbPath(), null);
                                        // The version file is written only after download returns
                                        // without throwing, so a failed download keeps the old
                                        // version and the next check tries again.
                                        FileUtils.writeString(otaUpdateTask.getVersionPath(), fv, "UTF-8", false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Log.d("VDBUpgrader", "check remote vehicle db,but response data is invalid.");
                            }
                        }
                    }
                    // Reached on every outcome, success or failure, re-arming scheduleUpgradeCheck
                    // before the machine is stopped.
                    pending.set(true);
                    stop();
                    return;
                } else {
                    return;
                }
            default:
                if (msg.what == 1987) {
                    VinDatabaseService vdbUpgrade = null;
                    try {
                        vdbUpgrade = new VinDatabaseService(ModelProfile.getVinDatabaseUri());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Breaking out of this labeled block jumps straight to the pending reset,
                    // skipping download and install.
                    upgrade:
                    {
                        if (vdbUpgrade == null) {
                            Log.d("VINUpgrader", "check remote vin db,but can not new VinDatabaseUpgradeService.");
                        } else {
                            response:
                            {
                                StateResult<VinDatabaseVersionResult> checkRes = vdbUpgrade.upgradeVinDatabase();
                                if (checkRes == null) {
                                    Log.d("VINUpgrader", "check remote vin db,but no response,check network or server ready.");
                                } else if (checkRes.code != 0) {
                                    Log.d("VINUpgrader", "check remote vin db,but response error:" + checkRes.code + ",is server ready?");
                                } else if (checkRes.data == null) {
                                    Log.d("VINUpgrader", "check remote vin db,but response data empty,is server ready?");
                                } else {
                                    if (!TextUtils.isEmpty(checkRes.data.ver) && !TextUtils.isEmpty(checkRes.data.url)) {
                                        boolean downloaded = false;
                                        MireZa store = appCore.mireZa;
                                        VINDatabase db = store.loadVinDatabase();
                                        // With no local database loaded, the version comparison is
                                        // skipped and the download always proceeds.
                                        if (db != null) {
                                            String av = db.getVersion();
                                            if (av.contains("=")) av = av.substring(av.lastIndexOf("=") + 1);
                                            String fv = checkRes.data.ver;
                                            if (fv.contains("=")) fv = fv.substring(fv.lastIndexOf("=") + 1);
                                            // Both versions are stripped the same way before
                                            // comparing (e.g. "db=3.4" becomes "3.4"); a local
                                            // version at or above the remote one skips the
                                            // download.
                                            if (DataUtils.compareVersions(av, fv) >= 0) break upgrade;
                                        }
                                        // The store's holder is used as the target directory, so
                                        // the archive lands at holder + "/obnelix.zip".
                                        String path = ((String) store.holder) + "/obnelix.zip";
                                        // Downloading into a sibling file ending in "~" means the
                                        // final path only changes when a finished download is
                                        // renamed over it.
                                        File tmpFile = new File(path + "~");
                                        try {
                                            // A leftover temp file from an earlier run is removed,
                                            // and missing parent directories are created, before a
                                            // fresh empty file is made.
                                            if (tmpFile.exists()) tmpFile.delete();
                                            if (!tmpFile.getParentFile().exists()) {
                                                tmpFile.getParentFile().mkdirs();
                                            }
                                            tmpFile.createNewFile();
                                            Log.d("VINUpgrader", "start to download new remote vin database file.");
                                            MediaType mediaType = OkHttpUtil.jsonMediaType;
                                            RequestConfigHolder.requestConfig.downloadFile(checkRes.data.url, tmpFile.getPath());
                                            // If the temp file is not usable, downloaded stays
                                            // false and no install is started.
                                            if (FileUtils.isPathUsable(tmpFile.getPath()))
                                                downloaded = FileUtils.renameViaTemp(tmpFile.getPath(), path);
                                            Log.d("VINUpgrader", "download new remote vin database file result:" + downloaded);
                                        } catch (Exception e) {
                                            Log.d("VINUpgrader", "download new remote vin database file failed.");
                                            e.printStackTrace();
                                        }
                                        // The install receives the full version string from the
                                        // response, not the stripped form used for comparison.
                                        if (downloaded) {
                                            Log.d("VINUpgrader", "start to install new remote vin database(version " + checkRes.data.ver + ").");
                                            ((BroadcastInstallHandler) store.database).start();
                                            ((BroadcastInstallHandler) store.database).startInstall(path, checkRes.data.ver);
                                        }
                                        // Leaves the response block, so the invalid-data log below
                                        // runs only when ver or url is empty.
                                        break response;
                                    }
                                    Log.d("VINUpgrader", "check remote vin db,but response data is invalid.");
                                }
                            }
                        }
                    }
                    pending.set(true);
                    stop();
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * Both kinds follow identical steps. Synchronized so that reading pending and clearing it
     * happen together, and a concurrent caller then sees false and sends nothing. A machine that
     * is not running is started first. If no handler is available, pending stays true and a later
     * call retries.
     */
    public final void scheduleUpgradeCheck() {
        int i = kind;
        synchronized (this) {
            switch (i) {
                case 0:
                    if (pending.get()) {
                        if (!running.get()) {
                            start();
                        }
                        Handler handlerOrNull = getHandlerOrNull();
                        if (handlerOrNull != null) {
                            pending.set(false);
                            Message updateDownloadPath = handlerOrNull.obtainMessage(1987);
                            handlerOrNull.sendMessage(updateDownloadPath);
                        }
                    }
                    break;
                default:
                    if (pending.get()) {
                        if (!running.get()) {
                            start();
                        }
                        Handler handlerOrNull = getHandlerOrNull();
                        if (handlerOrNull != null) {
                            pending.set(false);
                            Message updateDownloadPath = handlerOrNull.obtainMessage(1987);
                            handlerOrNull.sendMessage(updateDownloadPath);
                        }
                    }
                    break;
            }
        }
    }
}
