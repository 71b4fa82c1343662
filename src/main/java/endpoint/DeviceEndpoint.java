package endpoint;

import java.util.UUID;

/**
 * The RFCOMM service of one remote device.
 */
public final class DeviceEndpoint {
    public static final UUID defaultUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final String address;
    public final UUID uuid;

    public DeviceEndpoint(String address, UUID uuid) {
        this.address = address;
        this.uuid = uuid;
    }
}
