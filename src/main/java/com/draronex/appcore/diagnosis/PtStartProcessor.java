package com.draronex.appcore.diagnosis;

import com.draronex.appcore.zoo.PinContext;
import com.draronex.appcore.zoo.PinHandler;
import com.draronex.appcore.zoo.ZooCallServiceHandler;
import com.draronex.appcore.zoo.ZooDownloadHandler;
import com.draronex.appcore.zoo.ZooFileTransferHandler;
import com.draronex.appcore.zoo.ZooKeyHandler;
import com.draronex.appcore.zoo.ZooRequestHandler;
import com.draronex.appcore.zoo.ZooServiceHandler;
import com.draronex.diagnostic.framework.ByteReader;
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
 * variant the runner registers the id with; mode 4 (id 17) takes the engine's cloud ("zoo")
 * requests instead: as in the engine's control packets (PtCtrlProcessor), the body starts with a
 * byte naming the handler, a byte with the request's variant and a byte block, then the request.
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
        if (mode == 4) {
            ByteReader reader = new ByteReader();
            reader.reset(request.getBodyIndex(), request.getBody());
            try {
                PinContext handler = newZooHandler(reader.readByte());
                int requestType = reader.readByte();
                reader.readBytes();
                if (handler != null) {
                    handler.serve(context.core, this, request, requestType, reader);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            request.setBody(null);
            DiagnosisUtils.setStatus(request, 65532);
            sendMessage(request);
            return;
        }
        request.getHeader().getFixedHeader().setSelectedIndex(65529);
        request.setBody(null);
        request.writeTo(context.buffer);
        context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.parameter.setMessageTime(new Date());
        context.sendParameterAndReset();
    }

    /** The handler of a cloud request, by the number the engine gives it. */
    private static PinContext newZooHandler(int handler) {
        switch (handler) {
            case 0:
                return new PinHandler();
            case 1:
                return new ZooCallServiceHandler();
            case 2:
                return new ZooServiceHandler();
            case 3:
                return new ZooRequestHandler();
            case 4:
                return new ZooDownloadHandler();
            case 5:
                return new ZooFileTransferHandler();
            case 6:
                return new ZooKeyHandler();
            default:
                return null;
        }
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
