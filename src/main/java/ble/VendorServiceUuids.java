/*
 * Three 128-bit UUID constants sharing one custom base and differing only in the first group:
 * 6287, 6387 and 6487.
 */
package ble;

import java.util.UUID;

public abstract class VendorServiceUuids {
    public static final UUID primaryServiceUuid = UUID.fromString("00006287-3c17-d293-8e48-14fe2e4da212");
    public static final UUID writeCharUuid = UUID.fromString("00006387-3c17-d293-8e48-14fe2e4da212");
    public static final UUID notifyCharUuid = UUID.fromString("00006487-3c17-d293-8e48-14fe2e4da212");
}
