package protodefault;

import adapter.BaseProtocolAdapter;

/**
 * Any other protocol (0 when the device did not tell one): no battery check.
 */
public final class DefaultProtocolAdapter extends BaseProtocolAdapter {
    public DefaultProtocolAdapter() {
        super(0);
    }
}
