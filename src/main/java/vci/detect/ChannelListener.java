/*
 * Callbacks that receive the channel list together with the type code of the channel that was
 * added or removed.
 */
package vci.detect;

import java.util.ArrayList;

/**
 * ChannelListener
 */
public interface ChannelListener {
    void onChannelAdded(ArrayList channels, int type);

    void onChannelRemoved(ArrayList channels, int type);
}
