package config;

/**
 * How the DFU data packet size follows the MTU: mode 0 uses the MTU payload as it is, mode 1
 * rounds it down to a multiple of 16 (for encrypted images); never above maxPacketSize when that
 * is positive.
 */
public final class PacketSizeConfig {
    public int sizeMode;
    public int maxPacketSize;
}
