package spp;

/**
 * ackEnabled: commands wait for the peripheral's acknowledgement and received packets are
 * acknowledged; rxEnabled: a receive thread reads the link.
 */
public final class ChannelConfig {
    public boolean ackEnabled;
    public boolean rxEnabled;
}
