package spp;

/**
 * Defaults of an SPP channel; it carries no settings of its own yet.
 */
public final class ChannelSettings {
}
