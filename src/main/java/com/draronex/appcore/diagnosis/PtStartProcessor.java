package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

import java.util.Date;

import io.netty.buffer.ByteBufUtil;

/**
 * Takes the engine's packets that need no screen (processor ids 0, 17, 26, 28 and 71) and lets
 * the package go on: each packet is sent back with key 65529 (continue) and no body. mode is the
 * variant the runner registers the id with.
 */
public final class PtStartProcessor extends BaseProcessor {
    public final int mode;

    public PtStartProcessor(DiagnosisController context, int id, int mode) {
        super(context, id);
        this.mode = mode;
    }

    @Override
    public final void onStart(int lastPid) {
    }

    @Override
    public final void onStop(int nextPid) {
    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket request, DAVMNotification notification) {
        request.getHeader().getFixedHeader().setSelectedIndex(65529);
        request.setBody(null);
        request.writeTo(context.buffer);
        context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.parameter.setMessageTime(new Date());
        context.sendParameterAndReset();
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket request, DummyDAVMNotification notification) {
        handleMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        return false;
    }
}
