/*
 * Drives a custom-inspection screen whose page type is taken from the packet's item count. Types 0
 * and 2 are setup pages with tabs, and type 2 adds selectable texts; the packet is written back at
 * once, carrying any user input held from before. Type 1 is a fault-code page. Every page ends
 * with a button list, and the resulting JSON is flushed with code 47 only when it differs from the
 * last one sent. onUserInput sends text input and type-1 choices immediately but holds other
 * choices in pendingResponse until the next setup page. onStart must run before handleMessage,
 * because lastMessage is compared with equals.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.appcore.diagnosis.message.CommonButton;
import com.draronex.appcore.diagnosis.message.PlannedInspectionMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

/**
 * 定制检测
 */
public final class PlannedInspectionHandler extends BaseProcessor {
    /**
     * Last packet received; onUserInput rewrites and resends it.
     */
    public FilePacket request;
    /**
     * Input held while a type 0 or 2 page is shown; the next such packet consumes it and sets it
     * back to null.
     */
    public UserInput pendingResponse;
    /**
     * Page type of the latest packet, or -1 after start or stop; it decides whether onUserInput
     * replies at once.
     */
    public int inspectionType;
    /**
     * JSON of the last flushed page, used to skip flushing an identical page again.
     */
    public String lastMessage;

    public PlannedInspectionHandler(DiagnosisController controller, int type) {
        super(controller, type);
    }

    @Override
    public final void onStart(int flag) {
        lastMessage = "";
        inspectionType = -1;
    }

    @Override
    public final void onStop(int flag) {
        lastMessage = "";
        inspectionType = -1;
    }

    @Override
    public final void handleMessage(DAVMServiceClient sender, FilePacket request, DAVMNotification pdu) {
        this.request = request;
        String title = request.getHeader().getTitle();
        String selectText = "";
        ByteReader reader = new ByteReader();
        reader.reset(request.getBodyIndex(), request.getBody());

        PlannedInspectionMessage message = new PlannedInspectionMessage();
        message.title = title;
        message.type = DiagnosisUtils.getItemCount(request);
        inspectionType = message.type;
        switch (message.type) {
            case 0://类型0（初始化页面）
            case 2:
                message.initPage = new PlannedInspectionMessage.InitPage();
                message.initPage.description = reader.readString("UTF-8");

                // Tab count is an unsigned short; each tab is one byte masked to 0–255, followed
                // by a UTF-8 parameter.
                int tabCount = reader.readUnsignedShort();
                if (tabCount > 0) {
                    message.initPage.tabItems = new PlannedInspectionMessage.TabItem[tabCount];

                    for (int i = 0; i < tabCount; i++) {
                        PlannedInspectionMessage.TabItem item = new PlannedInspectionMessage.TabItem();
                        item.type = reader.readByte() & 0xFF;
                        item.parameter = reader.readString("UTF-8");
                        message.initPage.tabItems[i] = item;
                    }
                }

                // Only type 2 carries select texts after the tabs; the array is allocated even
                // when the count is zero.
                if (message.type == 2) {
                    int selectTextNumber = reader.readUnsignedShort();
                    message.selectTexts = new String[selectTextNumber];
                    for (int j = 0; j < selectTextNumber; j++) {
                        selectText = reader.readString("UTF-8");
                        message.selectTexts[j] = selectText;
                    }
                }

                // Cancel (0xFFFC) is reported through sendUnlockUsedByCds with zero index values.
                // The break then skips writing the packet back, but the buttons below are still
                // parsed.
                if (pendingResponse != null) {
                    if (pendingResponse.key == 0xFFFC) {
                        context.sendUnlockUsedByCds(pendingResponse.key, 0, 0);
                        pendingResponse = null;
                        break;
                    }

                    // The held key becomes the selected index. When the input has int values, the
                    // first is truncated to a short and its two bytes replace the whole body.
                    request.getHeader().getFixedHeader().setSelectedIndex(pendingResponse.key);

                    if (pendingResponse.toIntArray() != null)
                    {
                        byte[] content = new byte[2];
                        byte[] temp = DataUtils.shortToBytes((short) pendingResponse.toIntArray()[0]);
                        System.arraycopy(temp, 0, content, 0, 2);
                        request.setBody(content);
                    }
                } else
                    DiagnosisUtils.setStatus(request, 0xFFF9);

                request.writeTo(context.buffer);
                DiagnosisUtils.stampTime(context.parameter);
                DiagnosisUtils.sendContent(context.buffer, context.parameter, context);

                pendingResponse = null;
                break;
            case 1:
                message.dtcPage = new PlannedInspectionMessage.DTCPage();
                message.dtcPage.title = reader.readString("UTF-8");

                // Fault-code page: a title, then for each fault a code, a description and its own
                // tab list in the same tab format.
                int dtcCount = reader.readUnsignedShort();
                if (dtcCount > 0) {
                    message.dtcPage.dtcItems = new PlannedInspectionMessage.DTCItem[dtcCount];
                }

                for (int i = 0; i < dtcCount; i++) {
                    PlannedInspectionMessage.DTCItem item = new PlannedInspectionMessage.DTCItem();
                    item.code = reader.readString("UTF-8");
                    item.description = reader.readString("UTF-8");

                    int dtcTabCount = reader.readUnsignedShort();
                    if (dtcTabCount > 0) {
                        item.tabItems = new PlannedInspectionMessage.TabItem[dtcTabCount];
                    }

                    for (int j = 0; j < dtcTabCount; j++) {
                        PlannedInspectionMessage.TabItem ti = new PlannedInspectionMessage.TabItem();
                        ti.type = reader.readByte() & 0xFF;
                        ti.parameter = reader.readString("UTF-8");
                        item.tabItems[j] = ti;
                    }

                    message.dtcPage.dtcItems[i] = item;
                }

        }

        // Read for every page type, including values that match no case, in which case the buttons
        // start at the beginning of the body.
        int buttonCount = reader.readUnsignedShort();
        if (buttonCount > 0) {
            message.buttons = new CommonButton[buttonCount];
        }

        for (int i = 0; i < buttonCount; i++) {
            CommonButton button = new CommonButton();
            button.text = reader.readString("UTF-8");
            button.state = reader.readByte() & 0xFF;
            message.buttons[i] = button;
        }

        String msgJson = message.toString();

        // If lastMessage were null this would throw, which is why onStart and onStop set it to an
        // empty string.
        if (!lastMessage.equals(msgJson)) {
            lastMessage = msgJson;
            context.message.setBody(msgJson);
            context.message.setCode(47);
            context.flushMessage();
        }
    }

    @Override
    public final synchronized void handleDummyMessage(DavmClient sender, FilePacket request, DummyDAVMNotification pdu) {
        handleMessage(null, request, null);
    }

    @Override
    public final synchronized boolean onUserInput(UserInput action) {
        Log.d("PtPlannedInspection", action.key + " ,flag=" + inspectionType);

        // 0xFFF2 sends the first value as text encoded for the user's culture, with a single zero
        // byte when encoding returns null. This happens on any page type; with no values nothing
        // is sent, but true is still returned.
        if (action.key == 0xFFF2) {
            if (action.values != null && action.values.length > 0) {
                String culture = context.settings.getUserProfile().getCulture();
                byte[] bytes = encodeString(action.values[0], culture);
                if (bytes == null)
                    bytes = new byte[]{0};

                request.setBody(bytes);
                request.getHeader().getFixedHeader().setSelectedIndex(action.key);

                request.writeTo(context.buffer);
                context.parameter.setMessageTime(new Date());
                context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                context.sendParameterAndReset();
            }

            return true;
        }

        // Fault-code page: the choice is sent at once, with a two-byte value body or a null body
        // when there are no int values.
        if (inspectionType == 1) {
            request.getHeader().getFixedHeader().setSelectedIndex(action.key);
            if (action.toIntArray() != null)
            {
                byte[] content = new byte[2];
                byte[] temp = DataUtils.shortToBytes((short) action.toIntArray()[0]);
                System.arraycopy(temp, 0, content, 0, 2);
                request.setBody(content);
            } else
                request.setBody(null);

            request.writeTo(context.buffer);
            context.parameter.setMessageTime(new Date());
            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.sendParameterAndReset();
        } else {
            // Setup pages only take input when their next packet arrives, so the action is held
            // until then.
            pendingResponse = action;
        }

        return true;
    }
}
