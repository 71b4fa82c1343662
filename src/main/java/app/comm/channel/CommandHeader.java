/*
 * Decodes and encodes a fixed 16-byte big-endian command header. The header holds a one-byte type,
 * four unsigned 16-bit indexes and counts, three single-byte fields and a 32-bit total. parse
 * reads the layout from a byte array and writeTo writes the same order into a Netty ByteBuf, so a
 * parsed header written back gives the same field positions. reset zeroes every field so an
 * instance can be reused.
 */
package app.comm.channel;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

public final class CommandHeader implements Serializable {

    /**
     * The fields hold wire values: byte fields span 0 to 255 and the 16-bit fields span 0 to 65535
     * after parse. Setters do not range-check, and writeTo keeps only the low bits.
     */
    private int type = 0;
    private int itemCount = 0;
    private int itemIndex = 0;
    private int focusIndex = 0;
    private int selectedIndex = 0;
    private int state = 0;
    private int flag = 0;
    private int button = 0;

    private int mark = 0;
    private long total = 0;

    /**
     * Returns null for an empty array or one shorter than headerLength. Bytes 0 to 15 are then
     * read without further checks, so callers must pass a headerLength of at least 16.
     */
    public static CommandHeader parse(int headerLength, byte[] headersBytes) {
        if (headersBytes.length == 0 || headersBytes.length < headerLength) {
            return null;
        }

        CommandHeader header = new CommandHeader();
        // Masking with 0xFF turns a signed Java byte into 0..255, for example byte -1 becomes 255.
        header.type = (0xFF & headersBytes[0]);
        // Two bytes are joined high byte first, for example 0x01 and 0x2C give 0x012C, which is
        // 300.
        header.itemCount = (0xFF & headersBytes[1]) << 8 | (0xFF & headersBytes[2]);
        header.itemCount = 0xFFFF & header.itemCount;
        header.itemIndex = (0xFF & headersBytes[3]) << 8 | (0xFF & headersBytes[4]);
        header.itemIndex = 0xFFFF & header.itemIndex;
        header.focusIndex = (0xFF & headersBytes[5]) << 8 | (0xFF & headersBytes[6]);
        header.focusIndex = 0xFFFF & header.focusIndex;
        header.selectedIndex = (0xFF & headersBytes[7]) << 8 | (0xFF & headersBytes[8]);
        header.selectedIndex = 0xFFFF & header.selectedIndex;
        header.state = (0xFF & headersBytes[9]);
        header.flag = (0xFF & headersBytes[10]);
        // Byte 11 is stored in both mark and button, and writeTo emits mark back into that slot.
        header.mark = header.button = (0xFF & headersBytes[11]);
        // Bytes 12 to 15 form the total high byte first, for example 00 00 01 00 gives 256.
        long t = (0xFF & headersBytes[12]) << 24 | (0xFF & headersBytes[13]) << 16 | (0xFF & headersBytes[14]) << 8 | (0xFF & headersBytes[15]);
        header.total = t;

        return header;
    }

    public final void reset() {
        type = 0;
        itemCount = 0;
        itemIndex = 0;
        focusIndex = 0;
        selectedIndex = 0;
        state = 0;
        flag = 0;
        mark = 0;
        button = 0;
        total = 0;
    }

    public final int getButton() {
        return button;
    }

    public final int getFlag() {
        return flag;
    }

    public final int getFocusIndex() {
        return focusIndex;
    }

    public final int getItemCount() {
        return itemCount;
    }

    public final int getItemIndex() {
        return itemIndex;
    }

    public final int getMark() {
        return mark;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final int getState() {
        return state;
    }

    public final int getType() {
        return type;
    }

    public final void setFlag(int flag) {
        this.flag = flag;
    }

    public final void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
    }

    public final void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public final void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final void setType(int type) {
        this.type = type;
    }

    /**
     * Writes type, the four shorts, state, flag and mark, then total cast to int: 1 + 8 + 3 + 4 =
     * 16 bytes. writeShort and writeByte keep only the low 16 and 8 bits of each value.
     */
    public final void writeTo(ByteBuf buf) {
        buf.writeByte(this.type);
        buf.writeShort(this.itemCount);
        buf.writeShort(this.itemIndex);
        buf.writeShort(this.focusIndex);
        buf.writeShort(this.selectedIndex);
        buf.writeByte(this.state);
        buf.writeByte(this.flag);
        buf.writeByte(this.mark);//button
        int total = (int) this.total;
        buf.writeInt(total);
    }
}
