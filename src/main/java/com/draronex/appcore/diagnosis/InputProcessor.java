/*
 * Parses an input-form packet into labeled text fields, sends them as JSON with code 31, and turns
 * the user's submitted values into a reply body written into the same packet. handleMessage stores
 * the packet in request and rebuilds the reused message. onUserInput relies on both: key 1 encodes
 * each value as zero-terminated bytes in the charset for the user's culture and sets status 0.
 * Keys 2 and 65532, or a wrong number of values, set status 65532 instead. Any other key is
 * ignored.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.SInputMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public final class InputProcessor
        extends BaseProcessor {

    /**
     * Kept for onUserInput, which overwrites its body and status and sends it back.
     */
    public FilePacket request;
    public SInputMessage message;

    @Override
    public final void onStart(int stopFlag) {
    }

    @Override
    public final void onStop(int stopFlag) {
    }

    @Override
    public final void handleMessage(DAVMServiceClient serviceClient, FilePacket packet, DAVMNotification notification) {
        this.request = packet;
        if (null != message)
            message.fields = null;
        else
            message = new SInputMessage();

        message.title = packet.getHeader().getTitle();
        int count = packet.getHeader().getFixedHeader().getItemCount();
        // Fields are cleared again before parsing, so a failed read leaves no stale fields from an
        // earlier packet.
        message.fields = null;
        ArrayList<InputMessage.InputField> inputFields = new ArrayList<>();
        ByteReader reader = new ByteReader();
        reader.data = packet.getBody();
        reader.position = packet.getBodyIndex();
        // Each item is a label string; a label starting with "@PROMPT" is followed by the prompt
        // text and ends the loop early, so the header count is only an upper bound on the fields.
        // Any other label is followed by a default value and a one-byte maximum length.
        for (int i = 0; i < count; i++) {
            String text = reader.readString("UTF-8");
            if (text.startsWith("@PROMPT")) {
                message.prompt = reader.readString("UTF-8");
                break;
            }
            InputMessage.InputField field = new InputMessage.InputField();
            String value = reader.readString("UTF-8");
            //最大字节长度
            byte maxByteLen = reader.readByte();
            // The default value is wrapped in a one-element array; every field is enabled and of
            // TEXT type.
            String[] defaultValues = new String[]{value};
            field.defaultValue = defaultValues;
            field.enabled = true;
            field.fieldText = text;
            field.fieldType = InputMessage.FieldType.TEXT;
            inputFields.add(field);
        }

        InputMessage.InputField[] inputFields0 = new InputMessage.InputField[inputFields.size()];
        this.message.fields = inputFields.toArray(inputFields0);
        inputFields.clear();
        // The image URL and content text follow the last item read, including the prompt when the
        // loop stopped early.
        this.message.imgUrl = reader.readString("UTF-8");
        this.message.contentText = reader.readString("UTF-8");

        final String json = JSON.toJSONString(this.message);
        sendResult(31, json);
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket packet, DummyDAVMNotification notification) {
        final DAVMServiceClient serviceClient = null;
        handleMessage(serviceClient, packet, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        int key = userInput.key;
        // Only keys 1, 2 and 65532 are handled; any other key returns false without sending.
        if (key == 1
                || key == 2
                || key == 65532) {
            if (key == 1) {
                String[] values = userInput.values;
                // The number of submitted values must equal the number of fields; null or a
                // mismatch is answered like a cancel, with status 65532.
                if (null != values && values.length == message.fields.length) {
                    FilePacket returnPacket = request;
                    // A pooled buffer collects the encoded fields in field order; it is released
                    // after its bytes are copied out.
                    ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer();

                    for (int idx = 0; idx < message.fields.length; idx++) {
                        try {
                            String value = values[idx];
                            // The charset is looked up again for every field from the user
                            // profile's culture.
                            String culture = DataUtils.getCharsetForLocale(context.settings.getUserProfile().getCulture());
                            byte[] bytes;
                            // With no charset, ByteUtils.toNullTerminatedBytes is used. An empty value still
                            // writes a single zero byte, so each field keeps its terminator. For
                            // example, "ab" in an ASCII-compatible charset becomes 3 bytes, the
                            // last one 0.
                            if (TextUtils.isEmpty(culture)) {
                                bytes = ByteUtils.toNullTerminatedBytes(value);
                            } else if (TextUtils.isEmpty(value)) {
                                bytes = new byte[]{0};
                            } else {
                                // encode in the locale charset and append a terminating zero
                                byte[] encoded = value.getBytes(culture);
                                bytes = new byte[encoded.length + 1];
                                System.arraycopy(encoded, 0, bytes, 0, encoded.length);
                                bytes[encoded.length] = 0;
                            }
                            buffer.writeBytes(bytes);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // With no bytes written, for example when the form has zero fields, the body
                    // becomes a single zero byte.
                    if (buffer.readableBytes() > 0)
                        returnPacket.setBody(ByteBufUtil.getBytes(buffer));
                    else
                        returnPacket.setBody(new byte[]{'\0'});

                    buffer.release();
                    // Status 0 marks a submitted form; the cancel paths below use 65532.
                    DiagnosisUtils.setStatus(returnPacket, 0);
                } else {
                    FilePacket returnPacket = request;
                    DiagnosisUtils.setStatus(returnPacket, 65532);
                }
            } else {
                FilePacket returnPacket = request;
                DiagnosisUtils.setStatus(returnPacket, 65532);
            }
            // The same request packet is sent back for all three accepted keys.
            sendMessage(request);
            return true;
        }
        return false;
    }

    public InputProcessor(DiagnosisController controller, int busId) {
        super(controller, busId);
    }
}
