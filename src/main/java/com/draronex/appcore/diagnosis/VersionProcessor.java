/*
 * Turns a version packet into a VersionMessage of name/value items and buttons, stores it on the
 * controller and sends it as JSON with code 8. The packet is kept so onUserInput can reply by
 * writing the focus and selected indexes into it and sending it back. onUserInput therefore needs
 * a prior handleMessage, which sets the request field.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage.ButtonItem;
import com.draronex.appcore.diagnosis.message.VersionMessage;
import com.draronex.appcore.diagnosis.message.VersionMessage.VersionItem;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.dialog.ActivityState;
import app.comm.channel.FilePacket;

import java.util.ArrayList;
import java.util.List;

public final class VersionProcessor extends BaseProcessor {
    public FilePacket request;
    public VersionMessage versionMessage;

    public VersionProcessor(DiagnosisController context, int id) {
        super(context, id);
    }

    @Override
    public final void onStart(int status) {
        request = null;
        versionMessage = null;
    }

    @Override
    public final void onStop(int status) {
        this.request = null;
        this.versionMessage = null;
    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket request, final DAVMNotification notification) {
        // Clears ActivityState.stopping when it is set.
        if (ActivityState.stopping) {
            ActivityState.stopping = !ActivityState.stopping;
        }

        this.request = request;
        if (versionMessage == null) {
            versionMessage = new VersionMessage();
            versionMessage.items = null;
        }
        versionMessage.title = request.getHeader().getTitle();
        List<ButtonItem> buttons = new ArrayList<>();
        // Items are selectable when the header flag read by getItemCount is positive.
        versionMessage.canSelectItem = DiagnosisUtils.getItemCount(request) > 0;

        int itemCount = request.getHeader().getFixedHeader().getItemCount();
        versionMessage.items = new VersionItem[itemCount];
        ByteReader reader = new ByteReader();
        reader.data = request.getBody();
        reader.position = request.getBodyIndex();
        // Each item is two UTF-8 strings, name then value; a read that throws leaves that slot
        // null and the loop goes on.
        for (int i = 0; i < itemCount; i++) {
            try {
                VersionItem item = new VersionItem();
                item.name = reader.readString("UTF-8");
                item.value = reader.readString("UTF-8");
                versionMessage.items[i] = item;
            } catch (Exception ignored) {
            }
        }
        // Bit 0 shows the left button (key 65504), bit 1 the right (key 65505); their texts follow
        // the items in that order, e.g. type 3 reads the left text first.
        int type = request.getHeader().getFixedHeader().getButton();
        boolean rightVisible = (type & 2) > 0;
        boolean leftVisible = (type & 1) > 0;
        if (leftVisible) {
            ButtonItem item = new ButtonItem();
            item.text = reader.readString("UTF-8");
            item.mask = 0;
            item.enabled = true;
            item.key = 65504;
            buttons.add(item);
        }
        if (rightVisible) {
            ButtonItem item = new ButtonItem();
            item.text = reader.readString("UTF-8");
            item.mask = 0;
            item.enabled = true;
            item.key = 65505;
            buttons.add(item);
        }
        // A positive state gives OK (65530) and Cancel (65532); otherwise a single OK carries the
        // cancel key 65532. The texts are resource key strings.
        if (request.getHeader().getFixedHeader().getState() > 0) {
            ButtonItem item = new ButtonItem();
            item.text = "R.text.OK";
            item.mask = 0;
            item.enabled = true;
            item.key = 65530;
            buttons.add(item);
            item = new ButtonItem();
            item.text = "R.text.Cancel";
            item.mask = 0;
            item.enabled = true;
            item.key = 65532;
            buttons.add(item);
        } else {
            ButtonItem item = new ButtonItem();
            item.text = "R.text.OK";
            item.mask = 0;
            item.enabled = true;
            item.key = 65532;
            buttons.add(item);
        }
        if (buttons.size() > 0) {
            versionMessage.buttons = new ButtonItem[buttons.size()];
            versionMessage.buttons = buttons.toArray(versionMessage.buttons);
            buttons.clear();
        }
        // The controller keeps the latest message as well as receiving it through sendResult.
        context.versionMessage = versionMessage;
        sendResult(8, JSON.toJSONString(versionMessage));
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket request, DummyDAVMNotification notification) {
        handleMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        if (null != input.values && input.values.length > 0) {
            // The first value becomes the focus index; a non-numeric value throws
            // NumberFormatException here.
            request.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(input.values[0]));
        }
        // The input key becomes the selected index in the reply.
        request.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
        request.writeTo(context.buffer);
        DAVMParameter parameter = context.parameter;
        DiagnosisUtils.stampTime(parameter);
        DiagnosisUtils.sendContent(context.buffer, parameter, context);
        return true;
    }
}
