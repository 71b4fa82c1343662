/*
 * Turns a script request for user input into a one-field InputMessage for the UI, picking the
 * field type from the packet's header flag and filling the prompt and default value from the body.
 * The packet is kept so that the user's answer can be written back into it. onUserInput only
 * accepts answers for certain header types. It then puts the encoded text into the packet body,
 * sets the selected index to the key, and sends the serialized packet as a parameter. onEnter and
 * onExit clear the stored state, so an answer needs a request that arrived after the last onEnter.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import app.pelnezo.DavmClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.comm.channel.FilePacket;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtInputProcessor extends DiagnosisProcessor{
    private InputMessage lastInputMessage;
    /**
     * Request packet that the user's answer is written into; it is replaced by each onProcess
     * call.
     */
    private FilePacket lastSharedMessage;
    protected PtInputProcessor(DiagnosisController context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int prevType) {
        lastSharedMessage = null;
        lastInputMessage = null;
    }

    @Override
    protected void onExit(int nextType) {
        lastSharedMessage = null;
        lastInputMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient dacm, FilePacket sharedMessage, DAVMNotification notification) {
        lastSharedMessage = sharedMessage;
        InputMessage inputMessage = new InputMessage();
        inputMessage.fields = new InputMessage.InputField[1];
        inputMessage.fields[0] = new InputMessage.InputField();

        inputMessage.title = sharedMessage.getHeader().getTitle();
        int emFlag = sharedMessage.getHeader().getFixedHeader().getFlag();
        // Flag 0x50 is handled like 0x58, so it falls in the HEX group.
        if(emFlag==0x50){
            emFlag=0x58;
        }

        // Each group lists both letter cases of the flag, such as 0x44 and 0x64. Flags outside
        // every group also get TEXT.
        if (emFlag == 0x44 || emFlag == 0x64 || emFlag == 0x4e || emFlag == 0x6E || emFlag == 0x46 || emFlag == 0x66) {
            inputMessage.fields[0].fieldType = InputMessage.FieldType.NUMERIC;
        } else if (emFlag == 0x58 || emFlag == 0x78 || emFlag == 0x48 || emFlag == 0x68) {
            inputMessage.fields[0].fieldType = InputMessage.FieldType.HEX;
        } else if (emFlag == 0x41 || emFlag == 0x61 || emFlag == 0x43 || emFlag == 0x63) {
            inputMessage.fields[0].fieldType = InputMessage.FieldType.NUMERICANDCHARACTER;
        } else if (emFlag == 0x56 || emFlag == 0x76 || emFlag == 0x2A || emFlag == 0x3F) {
            inputMessage.fields[0].fieldType = InputMessage.FieldType.TEXT;
        } else {
            inputMessage.fields[0].fieldType = InputMessage.FieldType.TEXT;
        }

        ByteReader finder = new ByteReader();
        finder.reset(sharedMessage.getBodyIndex(), sharedMessage.getBody());
        try {
            // The body holds two UTF-8 strings: the prompt and the default value, which also seeds
            // selectedValue. If reading fails, the fields not yet set keep their defaults and the
            // message is still sent.
            inputMessage.fields[0].fieldText = finder.readString("UTF-8");
            inputMessage.fields[0].defaultValue = new String[1];
            inputMessage.fields[0].defaultValue[0] = finder.readString("UTF-8");
            inputMessage.fields[0].selectedValue = inputMessage.fields[0].defaultValue[0];
            inputMessage.fields[0].enabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        lastInputMessage = inputMessage;
        getContext().message.setBody(JSON.toJSONString(inputMessage));
        // The UI reads code 5 as an input request.
        getContext().message.setCode(5);
        getContext().flushMessage();
    }

    @Override
    protected void onProcessDummy(DavmClient dacm, FilePacket sharedMessage, DummyDAVMNotification notification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    public boolean onUserInput(UserInput userInputObject) {
        int type;
        type = lastSharedMessage.getHeader().getFixedHeader().getType();
        // Answers are only accepted while the stored request has one of these header types; for
        // any other type the input is declined.
        if(type == 0x05 || type == 0x06 || type == 0x07 || type == 0x12 || type == 0x11 || type == 0x13) {
            String culture = getContext().settings.getUserProfile().getCulture();
            processSingleInput(userInputObject.getKey(), userInputObject.values, culture);
            return true;
        }
        return false;
    }

    private boolean processSingleInput(int key, String[] parameters, String culture) {
        // Key 0xFFFC leaves the body untouched and sends the request body back unchanged; any
        // other key with at least one value replaces the body with the encoded first value.
        if (key != 0xFFFC) {
            if (parameters != null) {
                if (parameters.length > 0) {

                    byte[] body = encodeString(parameters[0],culture);
                    if(body==null){
                        // When encoding yields null, a single zero byte is sent instead, which is
                        // an empty C string.
                        body = new byte[]{0};
                    }
                    if (body == null) {
                        return false;
                    }

                    lastSharedMessage.setBody(body);
                }
            }
        }


        // The packet is serialized into the shared context buffer, and its bytes are copied into
        // the parameter before sendParameterAndReset.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
        lastSharedMessage.writeTo(getContext().buffer);
        getContext().parameter.setMessageTime(new Date());
        getContext().parameter.setMessageContent(ByteBufUtil.getBytes(getContext().buffer));
        getContext().sendParameterAndReset();
         return true;
    }
}
