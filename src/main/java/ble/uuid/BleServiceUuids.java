/*
 * Holds three fixed UUIDs as public constants for subclasses of this abstract profile base. The
 * static block parses a fourth UUID once, when the class loads.
 */
package ble.uuid;

import ble.BleProfile;

import java.util.UUID;

public abstract class BleServiceUuids extends BleProfile {
  public static final UUID writeUuid = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");
  public static final UUID notifyUuid = UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb");
  public static final UUID readUuid = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");

  static {
    // Parsed but not kept
    UUID.fromString("0000ffd8-0000-1000-8000-00805f9b34fb");
  }
}
