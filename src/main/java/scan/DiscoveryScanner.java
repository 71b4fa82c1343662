package scan;

import android.content.Context;

/**
 * The LE scanner a DeviceConnectTask looks for its device with.
 */
public final class DiscoveryScanner extends LeScanner {
    public DiscoveryScanner(Context context, ScanSettings2 settings, DeviceScanCallback callback) {
        super(context, settings, callback);
    }
}
