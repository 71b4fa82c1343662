package com.draronex.diagnostic.fwcom.vci;

/**
 * States of a VCI device and the reason a channel of it closed.
 */
public final class VCIDevice {

    public enum VCIDeviceState {
        Closing,
        Closed
    }

    public static final class ChannelCloseReason {
        // Closed on request rather than by a failure.
        public boolean isManual;
        // The failure that closed the channel, null for a manual close.
        public Exception error;
        // Closed to move to another channel.
        public boolean isSwitchChannel;
    }
}
