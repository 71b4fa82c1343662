/*
 * Pairs a FileHeader with raw body bytes and keeps the header size equal to 276 plus the body
 * bytes written. parse keeps the whole incoming buffer as the body and sets bodyIndex to 276, so
 * writeTo emits the freshly encoded header and then only the bytes after the original header.
 * setBody resets bodyIndex to 0 and recomputes the size. For that reason parse must set bodyIndex
 * and the size after calling setBody.
 */
package app.comm.channel;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

public final class FilePacket implements Serializable {

    private FileHeader header = null;
    private byte[] body = null;
    private int bodyIndex = 0;

    /**
     * Returns null when buf is shorter than headerLength or the header fails to parse. The parsing
     * is done with UTF-8.
     */
    public static FilePacket parse(int headerLength, byte[] buf) {
        if (buf.length < headerLength) return null;

        String str = "";
        String encoding = TextUtils.isEmpty(str) ? "UTF-8" : str;
        FileHeader header = FileHeader.parse(buf, encoding, headerLength);
        if (null == header) return null;

        FilePacket packet = new FilePacket();
        packet.header = header;
        // setBody resets bodyIndex to 0 and sets the size to 276 + buf.length. The next two steps
        // override both values.
        packet.setBody(buf);
        packet.bodyIndex = 276;
        FileHeader fileHeader = packet.header;
        if (null != fileHeader) {
            // The size becomes 276 + (length - 276), which is the buffer length. For example, a
            // 1000-byte buffer gives a size of 1000 instead of the 1276 that setBody stored.
            long size = 276L + (null == packet.body ? 0 : packet.body.length - 276);
            FileHeader.setSize(fileHeader, size);
        }

        return packet;
    }

    /**
     * header must be non-null. After this call the size is 276 and the body is null.
     */
    public final void reset() {
        this.header.reset();
        setBody(null);
    }

    public final byte[] getBody() {
        return this.body;
    }

    public final int getBodyIndex() {
        return this.bodyIndex;
    }

    public final FileHeader getHeader() {
        return this.header;
    }

    /**
     * The size becomes 276 plus the body length, or 276 for a null body. bodyIndex returns to 0,
     * so the whole new body is written.
     */
    public final void setBody(byte[] body) {
        this.body = body;
        bodyIndex = 0;
        if (null != header) {
            long size = 276L + (null == body ? 0 : body.length);
            FileHeader.setSize(header, size);
        }
    }

    public final void setHeader(FileHeader header) {
        this.header = header;
    }

    /**
     * Writes the 276-byte header, then the body from bodyIndex to its end. A null or empty body
     * writes only the header.
     */
    public final void writeTo(ByteBuf buf) {
        header.writeTo(buf);
        if (body != null && body.length > 0) {
            buf.writeBytes(body, bodyIndex, body.length - bodyIndex);
        }
    }

    @Override
    public final String toString() {
        return JSON.toJSONString(this);
    }
}
