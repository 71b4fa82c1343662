/*
 * Holds UUIDs in the Bluetooth base UUID form, where a 16-bit assigned number fills the leading
 * digits; two are kept as constants and the others are only parsed.
 */
package ble;

import java.util.UUID;

public abstract class DeviceInfoUuids {
    public static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID pnpIdCharUuid;

    static {
        // 以下三项只解析，不保存
        UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
        pnpIdCharUuid = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
    }
}
