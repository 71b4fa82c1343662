package com.draronex.appcore.zoo;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.DiagnosisUtils;
import com.draronex.diagnostic.framework.ByteReader;

import app.comm.channel.FilePacket;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

/**
 * Base of the handlers of the engine's cloud requests ("zoo" requests). The processor that
 * receives such a request packet calls serve(): the handler reads the request from the packet's
 * body, does the cloud work (on the executor where it takes long) and answers through channel:
 * the reply body goes into the request packet, which is then sent back to the engine.
 */
public abstract class PinContext implements IConnection {
    /** Shared by all handlers for the cloud calls that run in the background. */
    public static final EventExecutorGroup EXECUTOR = new DefaultEventExecutorGroup(2);

    public AppCore appCore;
    /** The processor that received the request; replies and UI messages go through it. */
    public BaseProcessor processor;
    /** The request packet; replyPacket is the same packet. */
    public FilePacket replyPacket;
    public IConnection channel;
    public IConnection taskSink;
    public IConnection statusNotifier;
    public final ZooMessage message = new ZooMessage();
    public EventExecutorGroup executor = EXECUTOR;
    /** Variant of the request, given by the engine. */
    public int requestType;

    public abstract void handleRequest(ByteReader reader);

    /**
     * Binds this handler to a request of the engine and handles it.
     */
    public final void serve(AppCore appCore, BaseProcessor processor, FilePacket request, int requestType, ByteReader reader) {
        this.appCore = appCore;
        this.processor = processor;
        this.replyPacket = request;
        this.requestType = requestType;
        this.channel = this;
        this.taskSink = this;
        this.statusNotifier = this;
        handleRequest(reader);
    }

    @Override
    public final FilePacket getPacket() {
        return replyPacket;
    }

    @Override
    public final void reset() {
        replyPacket.reset();
    }

    @Override
    public final void setResponse(byte[] response) {
        replyPacket.setBody(response);
    }

    @Override
    public final void sendPacket(FilePacket packet) {
        processor.sendMessage(packet);
    }

    @Override
    public final void complete(IConnection connection) {
        processor.sendMessage(connection.getPacket());
    }

    @Override
    public final void notifyStatus(int status) {
        replyPacket.setBody(null);
        DiagnosisUtils.setStatus(replyPacket, status);
        processor.sendMessage(replyPacket);
    }

    @Override
    public final void sendJson(String json) {
        processor.sendResult(processor.id, json);
    }

    @Override
    public final void postMessage(String json) {
        sendJson(json);
    }
}
