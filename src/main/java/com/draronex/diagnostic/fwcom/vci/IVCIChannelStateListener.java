package com.draronex.diagnostic.fwcom.vci;

/**
 * Told when a VCI channel opens or closes, and why it closed.
 */
public interface IVCIChannelStateListener {

    void onVCIChannelOpened(IVCIChannel channel);

    void onVCIChannelClosed(IVCIChannel channel, VCIDevice.ChannelCloseReason reason);
}
