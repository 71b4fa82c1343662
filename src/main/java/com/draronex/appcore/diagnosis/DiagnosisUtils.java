/*
 * Static helpers that read and set fixed-header fields of a packet, stamp and fill the service
 * parameter, build mail headers and write logs. sendContent copies the buffer's bytes into the
 * parameter before the controller sends and resets.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.Date;
import java.util.List;

import javax.mail.Header;

import app.comm.channel.FilePacket;
import log.Logger2;
import okio.Path;

public abstract class DiagnosisUtils {
    /**
     * Returns the fixed header's flag field, which callers treat as a count.
     */
    public static int getItemCount(FilePacket request) {
        return request.getHeader().getFixedHeader().getFlag();
    }

    /**
     * path2 comes first: the result is path2 followed by path1's string form.
     */
    public static String concatPath(Path path1, String path2) {
        StringBuilder builder = new StringBuilder(path2);
        builder.append(path1);
        return builder.toString();
    }

    public static void setStatus(FilePacket request, int action) {
        request.getHeader().getFixedHeader().setSelectedIndex(action);
    }

    public static void stampTime(DAVMParameter parameter) {
        parameter.setMessageTime(new Date());
    }

    public static void sendContent(ByteBuf buffer, DAVMParameter parameter, DiagnosisController context) {
        parameter.setMessageContent(ByteBufUtil.getBytes(buffer));
        context.sendParameterAndReset();
    }

    public static void addHeader(String name, String value, List<Header> headers) {
        Header header = new Header(name, value);
        headers.add(header);
    }

    /**
     * Appends the action number to the builder, then logs the whole accumulated text.
     */
    public static void appendLog(StringBuilder stringBuilder, int action) {
        stringBuilder.append(action);
        Logger2.assertLog(stringBuilder.toString());
    }
}
