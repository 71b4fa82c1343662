package proto17;

import adapter.BaseProtocolAdapter;

/**
 * Protocol 17: a device with one battery, which the update checks.
 */
public final class Protocol17Adapter extends BaseProtocolAdapter {
    public Protocol17Adapter() {
        super(17);
        config.batteryCheck = true;
    }
}
