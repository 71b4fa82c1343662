/*
 * Serializable holder for a single int channel type, with no behavior.
 */
package app.dialog;

import java.io.Serializable;

public final class ChannelConfig implements Serializable {
    public int channelType;
}
