package setup;

/**
 * Settings of a registered peripheral: its channel type (1 SPP) and whether it is enabled.
 */
public final class ConnectConfig {
    public final int channelType;
    public boolean enabled;

    public ConnectConfig(int channelType) {
        this.channelType = channelType;
    }
}
