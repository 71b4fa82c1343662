package ble;

import java.util.UUID;

/**
 * The OTA service of the VCI (the one that switches it into DFU mode) and its characteristics.
 */
public abstract class OtaServiceUuids extends BleProfile {
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");
    public static final UUID ENTER_OTA_MODE_UUID = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    public static final UUID MAC_ADDR_UUID = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_UUID = UUID.fromString("0000ffd8-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = CLIENT_CHARACTERISTIC_CONFIG;
    /** Written to ENTER_OTA_MODE_UUID: the device restarts into its DFU mode. */
    public static final byte[] ENTER_OTA_MODE_VALUE = {1};
}
