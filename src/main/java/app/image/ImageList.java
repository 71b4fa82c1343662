/*
 * Concatenates the prebuilt packets of all entries, in list order, into one payload and wraps it
 * in a Sha256Response together with the entry count.
 */
package app.image;

import com.peldatix.Sha256Response;

import log.Logger2;

import java.util.ArrayList;

public final class ImageList
{
    public ArrayList<ImageEntry> entries = new ArrayList();

    public final Sha256Response toPacket()
    {
        byte[] data;
        int length = entries.size();
        int need = ImageEntry.PACKET_LENGTH * length;

        data = new byte[need];

        int index = 0;
        for(ImageEntry c : entries)
        {
            Logger2.assertLog(c.toString());

            // A packet that is too short is skipped, but index still advances, so every entry
            // keeps its 34-byte slot. For example, two entries give 68 bytes with the second at
            // offset 34.
            if(c.packet.length >= ImageEntry.PACKET_LENGTH)
            {
                System.arraycopy(c.packet, 0, data, index, ImageEntry.PACKET_LENGTH);
            }

            index += ImageEntry.PACKET_LENGTH;
        }

        Sha256Response r = new Sha256Response(3);
        r.number = length;
        r.payload = data;

        return r;
    }
}
