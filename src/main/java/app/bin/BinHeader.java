/*
 * Plain holder for a binary section's name, type, length and skip offset; toString prints the
 * offset in decimal and the length and type in hex.
 */
package app.bin;

import java.util.Locale;

public final class BinHeader {
    public String name;
    public int binType;
    public int length;
    public long skipOffset;

    @Override
    public final String toString() {
        return String.format(Locale.US,
                "skipOffset=%d, length=0x%02X, binType=0x%02X",
                this.skipOffset,
                this.length,
                this.binType);
    }
}
