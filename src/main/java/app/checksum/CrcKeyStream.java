/*
 * Builds a 256-entry CRC-32 lookup table once at class load from the reflected polynomial
 * 0xEDB88320. Each instance then keeps a three-word key state: update folds one byte into the
 * state through that table and a linear congruential step, and nextByte derives a keystream byte
 * from the third key. The keys array starts at zero, so callers must seed it before use.
 */
package app.checksum;

public final class CrcKeyStream
{
    /**
    * 多项式选择：0xEDB88320
    */
    public static final int[] crcTable = new int[256];

    static
    {
        for(int t = 0; t < 256; t ++)
        {
            int k = t;
            int d = 8;

            while(d > 0)
            {
                // Shifts right one bit per pass, eight passes per entry, and XORs in the
                // polynomial whenever the dropped low bit is set.
                if((k & 1) == 1)
                {
                    k = (k >>> 1) ^ 0xEDB88320;
                }
                else
                {
                    k = (k >>> 1);
                }
                d = d - 1;
            }
            crcTable[t] = k;
        }
    }

    /**
    * 密钥状态
    */
    public final int[] keys = new int[3];

    /**
    * 计算下一个密钥流字节
    */
    public final byte nextByte()
    {
        // Setting bit 1 keeps k nonzero, and the cast returns bits 8 to 15 of k*(k^1).
        int k = keys[2] | 2;

        k = (k * (k ^ 1) >>> 8);

        return (byte)k;
    }

    /**
    * 用一个字节更新密钥状态
    */
    public final void update(byte _plain_)
    {
        // The byte is sign-extended here, but the 0xFF mask after the XOR leaves only the table
        // index, so negative bytes index correctly.
        int code0 = _plain_;

        code0 ^= keys[0];
        code0 = code0 & 0xFF;
        code0 = crcTable[code0];
        code0 ^= keys[0] >>> 8;

        keys[0] = code0;

        keys[1] += keys[0] & 0xFF;
        // The multiply overflows and wraps modulo 2^32.
        keys[1] = keys[1] * 134775813 + 1;

        // The top byte of keys[1] drives the CRC step that updates keys[2].
        byte code1 = (byte)(keys[1] >> 24);

        int code2 = code1;
        code2 ^= keys[2];
        code2 = code2 & 0xFF;
        code2 = crcTable[code2];
        code2 ^= keys[2] >>> 8;

        keys[2] = code2;
    }
}
