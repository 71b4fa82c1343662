package proto22;

import adapter.BaseProtocolAdapter;

/**
 * Protocol 22: a device that may report a second battery; both are checked.
 */
public final class Protocol22Adapter extends BaseProtocolAdapter {
    public Protocol22Adapter() {
        super(22);
        config.batteryCheck = true;
    }

    @Override
    protected void parseDeviceInfo(byte[] payload) {
        super.parseDeviceInfo(payload);
        config.dualBattery = config.secondaryBattery > 0;
    }
}
