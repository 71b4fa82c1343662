/*
 * Parses a packet of items with name, result, status, button and progress counters into
 * smartMessage, publishes it as JSON with code 34 through the context, and then unlocks. The
 * unlock carries the latest pending user key, or 65529 when there is none. onStart must run before
 * handleMessage because it creates smartMessage and prepares report info. onUserInput only records
 * non-negative keys, and the next handleMessage consumes them.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.SmartMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

public final class SmartProcessor
        extends BaseProcessor {

    public SmartMessage smartMessage;

    /**
     * Set by onUserInput and read once by handleMessage, which then marks it as consumed.
     */
    public UserInput pendingUserInput;

    public SmartProcessor(DiagnosisController controller, int busId) {
        super(controller, busId);
    }

    @Override
    public final void onStart(int stopFlags) {
        context.prepareReportInfo();
        if (null == this.smartMessage) {
            this.smartMessage = new SmartMessage();
        }
    }

    @Override
    public final void onStop(int stopFlags) {
        //do nothing.
    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket header, DAVMNotification notification) {
        this.smartMessage.title = header.getHeader().getTitle();
        int size = header.getHeader().getFixedHeader().getItemCount();
        final ByteReader byteReader = new ByteReader();
        byteReader.data = header.getBody();
        byteReader.position = header.getBodyIndex();

        // The body starts with the bottom button's text and a state byte; the per-item records
        // follow.
        this.smartMessage.bottomBtnText = byteReader.readString("UTF-8");
        this.smartMessage.bottomBtnState = byteReader.readByte();
        this.smartMessage.items = new SmartMessage.SmartItem[size];

        // Each item is read inside its own try. On an exception its slot keeps a partly filled
        // item, and later items are read from wherever the reader stopped.
        for (int idx = 0; idx < size; idx++) {
            try {
                smartMessage.items[idx] = new SmartMessage.SmartItem();
                String flag = byteReader.readString("UTF-8");
                smartMessage.items[idx].flag = flag;
                String name = byteReader.readString("UTF-8");
                name = DataUtils.escapeString(name);
                smartMessage.items[idx].name = name;
                String result = byteReader.readString("UTF-8");
                result = DataUtils.escapeString(result);
                smartMessage.items[idx].result = result;
                String status = byteReader.readString("UTF-8");
                smartMessage.items[idx].status = status;
                String btnText = byteReader.readString("UTF-8");
                smartMessage.items[idx].button = btnText;
                byte btnState = byteReader.readByte();
                smartMessage.items[idx].btnState = btnState;
                // Unsigned 32-bit counters are cast to int, so values above Integer.MAX_VALUE
                // become negative.
                int total = (int) byteReader.readUInt32();
                smartMessage.items[idx].total = total;
                int current = (int) byteReader.readUInt32();
                smartMessage.items[idx].current = current;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final String json = JSON.toJSONString(this.smartMessage);
        context.message.setBody(json);
        context.message.setCode(34);
        context.flushMessage();
        // 65529 is sent when no active pending input exists; otherwise the stored key is forwarded
        // once.
        int userInput = 65529;
        if ((null != this.pendingUserInput)
                && (this.pendingUserInput.isActive())) {
            userInput = this.pendingUserInput.key;
            // -1987 marks the input as consumed
            this.pendingUserInput.key = -1987;
        }
        context.sendUnlockUsedByCds(userInput, 0, 0);
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket packet, DummyDAVMNotification notification) {
        final DAVMServiceClient serviceClient = null;
        handleMessage(serviceClient, packet, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // Negative keys are not stored; they are marked -1987 on the input object itself. The
        // method returns true either way.
        if (userInput.key < 0) {
            userInput.key = -1987;
        } else {
            this.pendingUserInput = userInput;
        }
        return true;
    }
}
