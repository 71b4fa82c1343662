/*
 * Parses a list of entries, each with text, help and a status byte, into the reused listMessage,
 * sends it as JSON with code 35, and then clears the strings and item slots. onUserInput writes a
 * non-negative key as the selected index into the stored request, serializes that packet into
 * context.buffer, stamps the time and sends it. Negative keys are accepted but send nothing.
 * onStart and onStop clear request, so a key must follow a handleMessage.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.TListMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

public final class TListProcessor
        extends BaseProcessor {

    public FilePacket request;
    public TListMessage listMessage;
    /**
     * Created once and reused; its data and position are reset for every packet.
     */
    public ByteReader reader;

    public TListProcessor(DiagnosisController controller, int busId) {
        super(controller, busId);
    }

    @Override
    public final void onStart(int stopFlag) {
        this.request = null;
        this.listMessage = null;
    }

    @Override
    public final void onStop(int stopFlag) {
        this.request = null;
        this.listMessage = null;
    }

    @Override
    public final void handleMessage(DAVMServiceClient serviceClient, FilePacket packet, DAVMNotification notification) {
        if (this.listMessage == null) {
            this.listMessage = new TListMessage();
        }
        this.request = packet;
        this.listMessage.title = packet.getHeader().getTitle();
        final int size = packet.getHeader().getFixedHeader().getItemCount();
        this.listMessage.items = new TListMessage.Item[size];

        if (this.reader == null) {
            this.reader = new ByteReader();
        }

        reader.data = packet.getBody();
        reader.position = packet.getBodyIndex();

        // Each entry is read inside its own try. On a failure the entry is logged and the loop
        // moves on with the reader where it stopped.
        for (int idx = 0; idx < size; idx++) {
            try {
                this.listMessage.items[idx] = new TListMessage.Item();
                String text = reader.readString("UTF-8");
                text = DataUtils.escapeString(text);
                this.listMessage.items[idx].text = text;
                String help = reader.readString("UTF-8");
                help = DataUtils.escapeString(help);
                this.listMessage.items[idx].help = help;
                // The status byte is masked to 0–255.
                this.listMessage.items[idx].status = reader.readByte() & 0xFF;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final String json = this.listMessage.toJsonString();
        context.message.setBody(json);
        context.message.setCode(35);
        context.flushMessage();

        // After sending, the strings and slots are cleared; items keeps its length with null slots
        // until the next packet.
        this.listMessage.title = null;
        for (int idx = 0; idx < size; idx++) {
            try {
                this.listMessage.items[idx].text = null;
                this.listMessage.items[idx].help = null;

                this.listMessage.items[idx] = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket packet, DummyDAVMNotification notification) {
        final DAVMServiceClient serviceClient = null;
        handleMessage(serviceClient, packet, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        int key = userInput.key;
        if (key < 0) {
            return true;
        }

        // The selected index must be set before writeTo so the serialized packet carries it; the
        // time is stamped just before sending.
        this.request.getHeader().getFixedHeader().setSelectedIndex(userInput.key);
        this.request.writeTo(context.buffer);
        DiagnosisUtils.stampTime(context.parameter);
        DiagnosisUtils.sendContent(context.buffer, context.parameter, context);
        return true;
    }
}
