package com.draronex.appcore;

import android.util.Log;

import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PackageUpgradeRecord;
import com.draronex.diagnostic.framework.DataUtils;

import java.util.Iterator;

/**
 * Reports each package the updater finished without error (its stateCache) to the upgrade cloud
 * as a package upgrade record, while the update run lasts and until the cache is empty.
 */
public final class PackageUpgradeRecordRunnable implements Runnable {
    public final DiagnosticPackageUpdater updater;
    public volatile boolean isRuning;

    public PackageUpgradeRecordRunnable(DiagnosticPackageUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        isRuning = true;
        try {
            while (true) {
                RemotePackageState state = null;
                synchronized (updater.cacheLock) {
                    if (updater.stateCache != null && !updater.stateCache.isEmpty()) {
                        Iterator iterator = updater.stateCache.values().iterator();
                        state = (RemotePackageState) iterator.next();
                        iterator.remove();
                    }
                }
                if (state == null) {
                    if (!updater.running.get()) {
                        break;
                    }
                    DataUtils.sleepQuietly(1000);
                    continue;
                }
                saveRecord(state);
            }
        } finally {
            isRuning = false;
        }
    }

    public final void saveRecord(RemotePackageState state) {
        PackageUpgradeRecord record = new PackageUpgradeRecord();
        record.PackageCode = state.remotePackage.CodeNo;
        record.LanguageCode = state.remotePackage.LanguageCode;
        record.OriginVersion = state.originVersion;
        record.DestVersion = state.remotePackage.Version;
        record.StartTime = state.startTime;
        record.EndTime = state.endTime;
        record.PartialUpgrade = state.partialUpdate ? 1 : 0;
        try {
            NetPadCloudUpgradeService service = new NetPadCloudUpgradeService(
                    updater.context.settings.state.productInfo.getModelProfile().getCloudUpgradeServiceUri());
            OperatingResult result = service.savePackageUpgradeRecord(record.toString());
            if (result == null || result.ErrorCode != 0) {
                Log.e("DiagPackUpdManager", "upgrade record not saved: " + record.PackageCode);
            }
        } catch (Exception exception) {
            Log.e("DiagPackUpdManager", "upgrade record failed", exception);
        }
    }
}
