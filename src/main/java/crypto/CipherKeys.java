/*
 * Holds four shared static eight-byte arrays and one byte array field per instance.
 */
package crypto;

public final class CipherKeys {
    public static final byte[] S0 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] S1 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] S2 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] S3 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Left null by the no-argument constructor.
     */
    public byte[] data;
    public CipherKeys(){}
}
