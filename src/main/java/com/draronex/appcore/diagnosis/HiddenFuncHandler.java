/*
 * Turns a hidden-function request packet into a JSON HiddenFuncMessage for the UI, and writes the
 * user's answers back into the same packet. handleMessage keeps the packet in the request field,
 * builds hiddenMessage from its header and body, and flushes the result with code 22. onUserInput
 * later edits that stored packet's header and body and sends it back through sendMessage.
 * onUserInput therefore relies on handleMessage having run first, since onStart and onStop leave
 * both fields null.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.HiddenFuncMessage;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

public final class HiddenFuncHandler extends BaseProcessor {
    /**
     * Last parsed message. onUserInput reads its fields array to learn each field's type, so array
     * positions must match the packet's item order.
     */
    public HiddenFuncMessage hiddenMessage;
    /**
     * Packet from the last handleMessage call; onUserInput rewrites and resends this same object.
     */
    public FilePacket request;

    /**
     * Instantiates a new Hidden func handler.
     * @param context  the controller
     * @param serviceId the service id
     */
    public HiddenFuncHandler(DiagnosisController context, int serviceId) {
        super(context, serviceId);
    }

    @Override
    public final void onStart(int serviceId) {
        hiddenMessage = null;
        request = null;
    }

    @Override
    public final void onStop(int serviceId) {
        hiddenMessage = null;
        request = null;
    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket request,
                                    DAVMNotification notification) {
        this.request = request;
        // An existing message is reused by nulling every member, so nothing from the previous
        // packet carries into the new JSON.
        if (hiddenMessage != null) {
            hiddenMessage.title = null;
            hiddenMessage.functionData = null;
            hiddenMessage.fields = null;
            hiddenMessage.dataSource = null;
            hiddenMessage.prompt = null;
            hiddenMessage.buttons = null;
            hiddenMessage.binData = null;
        } else {
            hiddenMessage = new HiddenFuncMessage();
        }
        hiddenMessage.title = request.getHeader().getTitle();
        hiddenMessage.functionData = new HiddenFuncMessage.FunctionData();
        hiddenMessage.dataSource = new HiddenFuncMessage.DataSource();
        // selectCount comes from the fixed header's state value, and selectIndex from its focus
        // index.
        hiddenMessage.dataSource.selectCount = request.getHeader().getFixedHeader().getState();
        hiddenMessage.dataSource.selectIndex = request.getHeader().getFixedHeader().getFocusIndex();
        byte[] content = request.getBody();

        ByteReader reader = new ByteReader();
        reader.data = content;
        // Parsing starts at the body index, not at zero, and the reads below must follow the
        // body's field order exactly.
        reader.position = request.getBodyIndex();
        try {
            hiddenMessage.functionData.prompt = reader.readString("UTF-8");
            hiddenMessage.functionData.hexContent = DataUtils.bytesToHexUpper(reader.readBytes());
            hiddenMessage.dataSource.hexContent = DataUtils.bytesToHexUpper(reader.readBytes());
            // The number of input fields comes from the header's item count, and each field starts
            // with a type byte: 0 for a checkbox, 1 for a list.
            int len = request.getHeader().getFixedHeader().getItemCount();
            hiddenMessage.fields = new InputMessage.InputField[len];
            for (int i = 0; i < len; i++) {
                byte data = reader.readByte();
                InputMessage.InputField field = new InputMessage.InputField();
                if (data == 0) {
                    field.fieldType = InputMessage.FieldType.CHECKBOX;
                    reader.readString("UTF-8"); // skipped
                    field.fieldText = reader.readString("UTF-8");
                    field.enabled = true;
                    // A checkbox value is stored as the string "1" or "0", depending on whether
                    // its byte is positive.
                    field.defaultValue = new String[1];
                    field.defaultValue[0] = reader.readByte() > 0 ? "1" : "0";
                } else if (data == 1) {
                    field.fieldType = InputMessage.FieldType.LIST;
                    field.fieldText = reader.readString("UTF-8");
                    int listLen = reader.readUnsignedShort();
                    field.defaultValue = new String[listLen];
                    for (int j = 0; j < listLen; j++) {
                        field.defaultValue[j] = reader.readString("UTF-8");
                    }
                    // The selected entry is picked by index from the list just read; for a list of
                    // three strings, index 1 gives the second. An index past the list throws, and
                    // the catch below absorbs it.
                    int selectedIndex = reader.readUnsignedShort();
                    field.selectedValue = field.defaultValue[selectedIndex];
                } else {
                    // Any other type byte ends field parsing; the remaining array slots stay null
                    // and reading continues with the prompt.
                    break;
                }
                // Every field ends with an enabled byte; for a checkbox this replaces the true set
                // above.
                field.enabled = reader.readByte() > 0;
                hiddenMessage.fields[i] = field;
            }
            hiddenMessage.prompt = reader.readString("UTF-8");
            // The button count comes from the header, and each button is a text string followed by
            // an enabled byte.
            int count = request.getHeader().getFixedHeader().getButton();
            hiddenMessage.buttons = new DTCMessage.ButtonItem[count];
            for (int i = 0; i < count; i++) {
                DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
                item.text = reader.readString("UTF-8");
                item.enabled = reader.readByte() > 0;
                hiddenMessage.buttons[i] = item;
            }
        } catch (Exception e) {
            // A read failure only prints the trace, so the message is still sent with whatever was
            // parsed before the failure.
            e.printStackTrace();
        }

        // Serialized with fastjson and flushed with code 22 on both the success and the failure
        // paths.
        String body = JSON.toJSONString(hiddenMessage);
        context.message.setBody(body);
        context.message.setCode(22);
        context.flushMessage();
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket request, DummyDAVMNotification dummyNotify) {
        // The dummy path reuses the real parser; handleMessage does not use the client or
        // notification arguments.
        handleMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // With no values, only the selected index is set and the packet is resent unchanged.
        if (userInput.values != null && userInput.values.length > 0) {
            switch (userInput.key) {
                case 65518:
                    request.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(userInput.values[0]));
                    break;
                // Field edit: values[0] is the index into hiddenMessage.fields and values[1] the
                // new value, so both must be present.
                case 65519: {
                    int fieldindex = Integer.valueOf(userInput.values[0]);
                    request.getHeader().getFixedHeader().setFocusIndex(fieldindex);
                    InputMessage.FieldType type = hiddenMessage.fields[fieldindex].fieldType;
                    byte[] data = new byte[3];
                    if (type == InputMessage.FieldType.CHECKBOX) {
                        data[0] = 0;// 0x00:boolean
                        data[1] = Integer.valueOf(userInput.values[1]) > 0 ? (byte) 1 : 0;
                        data[2] = 0; // reserved
                    } else {
                        // A list selection goes out as a big-endian 16-bit index after the type
                        // byte; for example, 300 gives {1, 0x01, 0x2C}.
                        int sel = Integer.valueOf(userInput.values[1]);
                        data[0] = 1;// 0x01:select
                        data[1] = (byte) ((sel & 0xFF00) >> 8);
                        data[2] = (byte) (sel & 0x00FF);
                    }
                    request.setBody(data);
                }
                break;
            }
        }
        // The key itself is sent back as the selected index, for every key, including the two
        // field-editing ones.
        request.getHeader().getFixedHeader().setSelectedIndex(userInput.key);
        sendMessage(request);
        return true;
    }
}
