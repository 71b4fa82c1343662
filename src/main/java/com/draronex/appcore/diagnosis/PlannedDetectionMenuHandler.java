/*
 * Turns a menu packet into a PlannedDetectionMenuMessage flushed with code 48, and answers the
 * user's choice by writing it into that same packet. handleMessage stores the packet in `request`,
 * and onUserInput reuses it. onUserInput therefore needs at least one handleMessage call first,
 * because `request` is null until then.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.PlannedDetectionMenuMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

/**
 * 诊断菜单
 */

public final class PlannedDetectionMenuHandler extends BaseProcessor {
    public PlannedDetectionMenuHandler(DiagnosisController controller, int type) {
        super(controller, type);
    }

    /**
     * Last menu packet received; onUserInput modifies and resends it.
     */
    public FilePacket request;

    @Override
    public final void onStart(int flag) {

    }

    @Override
    public final void onStop(int flag) {

    }

    @Override
    public final void handleMessage(DAVMServiceClient sender, FilePacket request, DAVMNotification pdu) {
        this.request = request;
        String title = request.getHeader().getTitle();

        ByteReader reader = new ByteReader();
        reader.reset(request.getBodyIndex(), request.getBody());

        PlannedDetectionMenuMessage message = new PlannedDetectionMenuMessage();
        message.title = title;

        // Each item is read from the body as two consecutive UTF-8 strings: title, then text.
        int itemCount = request.getHeader().getFixedHeader().getItemCount();
        // With a count of zero or less, `items` stays null and the loop below does not run.
        if (itemCount > 0) {
            message.items = new PlannedDetectionMenuMessage.MenuItem[itemCount];
        }

        for (int i = 0; i < itemCount; i++) {
            PlannedDetectionMenuMessage.MenuItem item = new PlannedDetectionMenuMessage.MenuItem();
            item.title = reader.readString("UTF-8");
            item.text = reader.readString("UTF-8");

            message.items[i] = item;
        }

        context.message.setBody(message.toString());
        context.message.setCode(48);
        context.flushMessage();
    }

    @Override
    public final void handleDummyMessage(DavmClient sender, FilePacket request, DummyDAVMNotification pdu) {
        handleMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput action) {
        // The chosen key becomes the packet's selected index. The packet is then re-serialized
        // into context.buffer and sent with a fresh timestamp. Returns true.
        this.request.getHeader().getFixedHeader().setSelectedIndex(action.key); //选择菜单

        //发送选择消息
        this.request.writeTo(context.buffer);
        DiagnosisUtils.stampTime(context.parameter);
        DiagnosisUtils.sendContent(context.buffer, context.parameter, context);
        return true;
    }
}
