/*
 * Mutable header flags for a firmware pack; toString prints them as hex values and booleans.
 */
package app.firmware;

/**
 * 固件包信息头
 */
public final class PackHeader {
    public int packVersion;
    public boolean dualBank;
    public int icType;
    public boolean useLongAddrSize;
    public boolean compressed;
    public boolean verified;

    /**
     * Starts at pack version 1 and verified, with dualBank false and icType 0. The int constructor
     * instead leaves packVersion 0 and verified false.
     */
    public PackHeader() {
        this.packVersion = 0x01;
        this.useLongAddrSize = false;
        this.compressed = false;
        this.verified = true;
    }

    // 所有字段保持默认值
    public PackHeader(int ignored) {}
     
    @Override
    public final String toString() {
        return ""
                + String.format("packVersion=0x%02X, dualBank=%b",  packVersion, dualBank)
                + String.format(", icType=0x%02X, compressed=%b,useLongAddrSize=%b", icType,compressed,useLongAddrSize);
    }


}
