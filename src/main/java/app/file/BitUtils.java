/*
 * Tests single bits of a byte while decoding file attributes.
 */
package app.file;

public final class BitUtils {
    public static boolean isBitSet(byte value, int bit) {
        return (1L << bit & value) != 0L;
    }
}
