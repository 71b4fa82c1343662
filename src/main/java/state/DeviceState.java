package state;

/**
 * The USB device types of UsbDeviceEx.getDeviceType in their order: 1 vendor 10473, 2 vendor 6790
 * (CH34x), 3 vendor 1155 (KC501), 4 no device or not running. ordinal maps a device type to the
 * position the immo relay switches on.
 */
public enum DeviceState {
    SERIAL(1),
    CH34X(2),
    KC501(3),
    NONE(4);

    public final int type;

    DeviceState(int type) {
        this.type = type;
    }

    /**
     * An unknown type counts as NONE.
     */
    public static int ordinal(int type) {
        for (DeviceState state : values()) {
            if (state.type == type) {
                return state.ordinal();
            }
        }
        return NONE.ordinal();
    }
}
