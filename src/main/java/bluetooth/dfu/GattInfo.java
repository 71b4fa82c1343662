/*
 * Groups GATT parameters: a name, an optional session config, a version that starts at 1, and
 * fixed service and characteristic UUIDs.
 */
package bluetooth.dfu;

import app.ble.GattConfig;

import java.util.UUID;

public final class GattInfo {
    public String name = "";
    public GattConfig session;
    public int version = 1;
    /**
     * The two UUIDs share every segment after the first.
     */
    public final UUID serviceUuid = UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");
    public final UUID characteristicUuid = UUID.fromString("00006287-3c17-d293-8e48-14fe2e4da212");
}
