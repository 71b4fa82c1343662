package ble;

import java.util.UUID;

/**
 * Base of the GATT profile UUID sets: the descriptor every notifying characteristic carries.
 */
public abstract class BleProfile {
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
