/*
 * Holds one image id with its SHA-256 hash and prebuilds a 34-byte packet: the id as two
 * little-endian bytes, then the 32 hash bytes.
 */
package app.image;

import app.bytes.HexUtils;

public final class ImageEntry
{
    public static final int PACKET_LENGTH = 34;

    public final int imageId;
    public final byte[] sha256;

    public final byte[] packet;

    public ImageEntry(int id, byte[] hash)
    {
        imageId = id;
        sha256 = hash;

        packet = new byte[34];

        packet[0] = (byte)(imageId & 0xFF);
        packet[1] = (byte)((imageId >> 8) & 0xFF);

        // A hash shorter than 32 bytes is not copied, which leaves packet bytes 2 to 33 at zero.
        if(sha256.length >= 32)
        {
            System.arraycopy(sha256, 0, packet, 2, 32);
        }
    }

    @Override
    public final String toString()
    {
        return String.format("imageId=0x%04X, sha256=%s", imageId, HexUtils.toHex(sha256));
    }
}
