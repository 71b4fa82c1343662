package connect;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * How a peripheral's SPP link is set up: bonding, SDP refresh and which RFCOMM service to use.
 */
public final class ConnectParams {
    /**
     * The serial port profile service.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid WELL_KNOWN_SPP = new ParcelUuid(SPP_UUID);

    public String address;
    /**
     * The preferred SPP service of the device.
     */
    public UUID uuid = SPP_UUID;
    public boolean secure;
    /**
     * Transport for createBond (0 auto, 1 BR/EDR, 2 LE).
     */
    public int transport;
    public boolean createBond;
    /**
     * Connect even when the device did not bond.
     */
    public boolean allowUnbonded;
    /**
     * Run SDP when the device does not list uuid.
     */
    public boolean freshUuid;
    /**
     * 1: the preferred service is required; otherwise the well-known SPP service is used instead.
     */
    public int sppPolicy;
    public int retry;
}
