package connect;

import android.content.Context;

import app.dfu.DfuError;
import base.BaseTask;
import ble.BleScanCallbackHandler;
import com.realsil.sdk.dfu.DfuException;
import config.ReportParams;
import core.DfuCallback;
import scan.DiscoveryScanner;
import scan.ScanSettings2;

/**
 * Looks for the device of targetAddress with an LE scan; the scan callback (BleScanCallbackHandler
 * mode 1) records its name and address and wakes this task.
 */
public final class DeviceConnectTask extends BaseTask {
    public final String targetAddress;
    public volatile boolean scanning;
    public volatile boolean targetFound;
    public DiscoveryScanner scanner;

    public DeviceConnectTask(Context context, ReportParams params, DfuCallback callback) {
        super(context, params, callback);
        this.targetAddress = getDfuConfig().address;
    }

    @Override
    public void executeDfu() throws DfuException {
        ScanSettings2 settings = new ScanSettings2(17);
        settings.address = targetAddress;
        settings.scanPeriod = 31000L;
        notifyProcessStateChanged(515);
        targetFound = false;
        scanning = true;
        scanner = new DiscoveryScanner(context, settings, new BleScanCallbackHandler(this, 1));
        if (!scanner.startScan()) {
            scanning = false;
            throw new DfuError("start scan failed", 259, 0);
        }
        try {
            synchronized (scanLock) {
                if (!targetFound) {
                    scanLock.wait(settings.scanPeriod);
                }
            }
        } catch (InterruptedException e) {
            errorState = 259;
        }
        scanning = false;
        scanner.stopScan();
        if (!targetFound) {
            throw new DfuError("didn't find the device", 265, 0);
        }
        notifyFinished(finishState);
    }
}
