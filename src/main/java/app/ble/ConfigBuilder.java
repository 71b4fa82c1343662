/*
 * Collects BLE settings in mutable fields and turns them into a GattConfig on build. Only enabled
 * and the two service UUIDs can be reassigned. Each build call copies the current values, plus the
 * fixed data and control-point UUIDs and protocol version, into a new object, so later
 * reassignments leave configs already built untouched.
 */
package app.ble;

import android.os.ParcelUuid;

public final class ConfigBuilder {
    public boolean enabled = true;
    public ParcelUuid otaServiceUuid = ParcelUuid.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");
    public ParcelUuid dfuServiceUuid = ParcelUuid.fromString("00006287-3c17-d293-8e48-14fe2e4da212");
    public final ParcelUuid dfuDataUuid = ParcelUuid.fromString("00006387-3c17-d293-8e48-14fe2e4da212");
    public final ParcelUuid dfuControlPointUuid = ParcelUuid.fromString("00006487-3c17-d293-8e48-14fe2e4da212");
    public final int protocolVersion = 2;


    public final GattConfig build() {
        boolean enabled = this.enabled;
        ParcelUuid otaServiceUuid = this.otaServiceUuid;
        ParcelUuid dfuServiceUuid = this.dfuServiceUuid;
        GattConfig config = new GattConfig();
        // enabled becomes refreshCache, while the other flags and cacheMode are fixed whatever the
        // builder holds.
        config.refreshCache = enabled;
        config.characteristicCacheValue = false;
        config.cacheMode = 0;
        config.otaService = otaServiceUuid;
        config.dfuService = dfuServiceUuid;
        config.dfuData = dfuDataUuid;
        config.dfuControlPoint = dfuControlPointUuid;
        config.ignoreWriteResult = false;
        config.protocolVersion = protocolVersion;
        return config;
    }
}
