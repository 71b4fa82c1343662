/*
 * Reads and writes a 276-byte file header: a 16-byte CommandHeader, a 128-byte title field at
 * offset 16, a 128-byte info field at offset 144 and a 4-byte big-endian size at offset 272. parse
 * hands the first 16 bytes to CommandHeader.parse and reads the strings through ByteReader.
 * writeTo emits the same layout. 276 is also the size that reset and resetSize restore, which is
 * the length of a header with no body.
 */
package app.comm.channel;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.ByteReader;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

public final class FileHeader implements Serializable {

    private CommandHeader fixedHeader;

    private String title;
    private String info;
    private long size;          //Total data packet length

    /**
     * Returns null when the array is shorter than headerLength or the command header cannot be
     * parsed. Byte 275 is read directly, so headerLength must be at least 276 for the read to stay
     * in bounds.
     */
    public static FileHeader parse(byte[] headerBytes, String encoding, int headerLength) {
        if (headerBytes.length < headerLength) return null;

        // A null or empty encoding falls back to UTF-8.
        if (TextUtils.isEmpty(encoding)) encoding = "UTF-8";

        FileHeader fileHeader = new FileHeader();
        CommandHeader fixedHeader = CommandHeader.parse(headerLength, headerBytes);
        if (null == fixedHeader) return null;

        fileHeader.fixedHeader = fixedHeader;
        ByteReader reader = new ByteReader();
        reader.data = headerBytes;
        reader.position = 16;
        // If the title cannot be decoded, the exception is logged and title stays null, while
        // parsing goes on to info and size.
        try {
            fileHeader.title = reader.readString(encoding);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The info field starts right after the 128-byte title field: 16 + 128 = 144.
        reader.position = 144;
        try {
            fileHeader.info = reader.readString(encoding);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Adding 256 to a negative byte gives its unsigned value, so bytes 00 00 01 14 give 276.
        long size = (headerBytes[272] < 0 ? headerBytes[272] + 256 : headerBytes[272]) << 24 |
                (headerBytes[273] < 0 ? headerBytes[273] + 256 : headerBytes[273]) << 16 |
                (headerBytes[274] < 0 ? headerBytes[274] + 256 : headerBytes[274]) << 8 |
                (headerBytes[275] < 0 ? headerBytes[275] + 256 : headerBytes[275]);

        fileHeader.size = size;

        return fileHeader;
    }

    /**
     * fixedHeader must be set before this call.
     */
    public final void reset() {

        fixedHeader.reset();
        title = "";
        info = "";
        size = 276;
    }

    public final CommandHeader getFixedHeader() {
        return fixedHeader;
    }

    public final String getInfo() {
        return info;
    }

    public final String getTitle() {
        return title;
    }

    public final void setFixedHeader(CommandHeader fixedHeader) {
        this.fixedHeader = fixedHeader;
    }

    public final void clearInfo() {
        info = "";
    }

    /**
     * A static setter that lets FilePacket keep size matched to its body length.
     */
    public static void setSize(FileHeader fileHeader, long size) {
        fileHeader.size = size;
    }

    public final void resetSize() {
        size = 276;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * The title is always encoded as UTF-8, whatever encoding parse used. size is cast to int
     * before writing.
     */
    public final void writeTo(ByteBuf buf) {
        this.fixedHeader.writeTo(buf);
        //The title bytes fill both the title and the info field
        byte[] titleBytes = new byte[128];
        // A null or empty title leaves all 128 bytes zero.
        if (!TextUtils.isEmpty(this.title)) {
            try {
                byte[] bytes = this.title.getBytes("UTF-8");
                // A title longer than 128 UTF-8 bytes is cut to the length of the field.
                System.arraycopy(bytes, 0, titleBytes, 0, Math.min(bytes.length, titleBytes.length));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        buf.writeBytes(titleBytes, 0, titleBytes.length);
        buf.writeBytes(titleBytes, 0, titleBytes.length);
        int size = (int) this.size;
        buf.writeInt(size);
    }
}
