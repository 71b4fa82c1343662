/*
 * Holds the fixed UUIDs of one BLE service and its notify and write characteristics as public
 * constants. Subclasses of BleProfile and other code share them.
 */
package app.ble.uuid;

import ble.BleProfile;

import java.util.UUID;

/**
 * BLE 服务/特征 UUID 定义
 */
public abstract class BleServiceUuids extends BleProfile {

    public static final UUID serviceUuid = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyUuid = UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb");
    public static final UUID writeUuid = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");

    static {
        UUID.fromString("0000ffd8-0000-1000-8000-00805f9b34fb");
    }
}
