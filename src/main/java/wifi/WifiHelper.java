/*
 * Holds the Wi-Fi service for a context and converts an RSSI in dBm into a level from 0 to 3.
 */
package wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.draronex.settings.SettingsStore;

public final class WifiHelper {

    public final Context context;
    public final WifiManager wifiManager;
    public WifiWorker worker;
    public long lastScanTime = 0L;

    public SettingsStore settings = null;

    public WifiHelper(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Ranges are half-open: -50 to -1 gives 3, -70 to -51 gives 2 and -80 to -71 gives 1. Anything
     * lower, and 0 or above, gives 0; for example, -60 gives 2.
     */
    public static int rssiToLevel(int rssi) {
        int i = 0;
        if (rssi >= -50 && rssi < 0) {
            i = 3;
        } else if (rssi >= -70 && rssi < -50) {
            i = 2;
        } else if (rssi >= -80 && rssi < -70) {
            i = 1;
        }
        return i;
    }
}
