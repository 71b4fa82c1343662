package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

/**
 * The processor shape of the Pt* processors: enter/exit and process callbacks over the
 * BaseProcessor lifecycle, so they are dispatched like every other processor.
 */
public abstract class DiagnosisProcessor extends BaseProcessor {

    protected DiagnosisProcessor(DiagnosisController context, int type) {
        super(context, type);
    }

    @Override
    public final void onStart(int prevType) {
        onEnter(prevType);
    }

    @Override
    public final void onStop(int nextType) {
        onExit(nextType);
    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket message, DAVMNotification notification) {
        onProcess(client, message, notification);
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket message, DummyDAVMNotification notification) {
        onProcessDummy(client, message, notification);
    }

    protected abstract void onEnter(int prevType);

    protected abstract void onExit(int nextType);

    protected abstract void onProcess(DAVMServiceClient client, FilePacket message, DAVMNotification notification);

    protected abstract void onProcessDummy(DavmClient client, FilePacket message, DummyDAVMNotification notification);
}
