package com.draronex.diagnostic.framework;

/**
 * The cloud channel (region) of the device: its country code name, its API host and whether both
 * came from the stored "Channel" preferences.
 */
public final class ChannelInfo {
    public String name;
    public String host;
    public boolean isFromCache;
}
