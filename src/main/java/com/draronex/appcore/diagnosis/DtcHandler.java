/*
 * Turns a trouble-code request packet into a JSON DTCMessage for the UI, and turns the UI's button
 * presses back into an edited request. handleMessage reads the items and button titles from the
 * packet body in a fixed order and publishes the message with code 9 through the controller. It
 * keeps both the packet and the message in fields, and onUserInput later edits that stored
 * packet's fixed header and sends it through the controller's buffer. onStart and onStop clear
 * both fields, so input that arrives before any message is ignored. Both handlers are synchronized
 * on this object, so an input never sees a half-built message.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public final class DtcHandler extends BaseProcessor {

    /**
     * The last request handled. onUserInput writes its header back, so this must stay the same
     * object until the user answers.
     */
    public FilePacket request;
    public DTCMessage dtcMessage;

    public DtcHandler(DiagnosisController context, int type) {
        super(context, type);
    }

    @Override
    public final void onStart(int providerStatus) {
        request = null;
        dtcMessage = null;
    }

    @Override
    public final void onStop(int providerStatus) {
        request = null;
        dtcMessage = null;
    }

    @Override
    public final synchronized void handleMessage(DAVMServiceClient protocol, FilePacket request,
                                                 DAVMNotification response) {
        // The message object is reused between requests. Its buttons are cleared for each request
        // and set again only from that request's flags.
        if (dtcMessage == null) {
            dtcMessage = new DTCMessage();
        }
        dtcMessage.erase = null;
        dtcMessage.freeze = null;
        dtcMessage.user1 = null;
        dtcMessage.user2 = null;
        dtcMessage.reportbtn = null;
        this.request = request;
        dtcMessage.title = request.getHeader().getTitle();

        // The header's item count sizes the items array and drives every per-item loop below.
        int n = request.getHeader().getFixedHeader().getItemCount();

        dtcMessage.items = new DTCMessage.DTCItem[n];

        // The reader moves forward from the body index. Each read depends on the ones before it
        // consuming exactly their bytes, so the order of reads below is the body layout.
        ByteReader reader = new ByteReader();
        reader.data = request.getBody();
        reader.position = request.getBodyIndex();

        for (int i = 0; i < n; i++) {
            // A failed read for one item is logged and the loop goes on. The item object is
            // created before the reads, so the btnMask loop below still finds a non-null item.
            try {
                dtcMessage.items[i] = new DTCMessage.DTCItem();
                dtcMessage.items[i].name = reader.readString("UTF-8");
                dtcMessage.items[i].text = reader.readString("UTF-8");
                dtcMessage.items[i].state = reader.readString("UTF-8");
                dtcMessage.items[i].help = reader.readString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The four titles are always read, whether or not their buttons are enabled, so the reader
        // stays aligned with the body.
        int features = request.getHeader().getFixedHeader().getButton();
        // skipped string preceding the button titles
        reader.readString("UTF-8");
        String eraseButtonTitle = reader.readString("UTF-8");
        String freezeButtonTitle = reader.readString("UTF-8");
        String user1ButtonTitle = reader.readString("UTF-8");
        String user2ButtonTitle = reader.readString("UTF-8");

        // 0x3E covers bits 0x02 to 0x20, so bit 0x01 never adds a button. For example, features
        // 0x06 gives erase and freeze only, both disabled, and each takes a default text when its
        // title is empty.
        if ((features & 0x3E) > 0) { // find if there are any button
            if ((features & 2) > 0) { // erase ?
                dtcMessage.erase = new DTCMessage.ButtonItem();
                dtcMessage.erase.key = 0xFFF1;
                dtcMessage.erase.text = TextUtils.isEmpty(eraseButtonTitle) ? "Erase" : eraseButtonTitle;
                dtcMessage.erase.enabled = false;
            }
            if ((features & 4) > 0) { // freeze ?
                dtcMessage.freeze = new DTCMessage.ButtonItem();
                dtcMessage.freeze.key = 0xFFF5;
                dtcMessage.freeze.text = TextUtils.isEmpty(freezeButtonTitle) ? "Freeze" : freezeButtonTitle;
                dtcMessage.freeze.enabled = false;
            }
            if ((features & 8) > 0) { // user 1 ?
                dtcMessage.user1 = new DTCMessage.ButtonItem();
                dtcMessage.user1.key = 0xFFE0;
                dtcMessage.user1.text = TextUtils.isEmpty(user1ButtonTitle) ? "Button1" : user1ButtonTitle;
                dtcMessage.user1.enabled = false;
            }
            if ((features & 0x10) > 0) { // user 2 ?
                dtcMessage.user2 = new DTCMessage.ButtonItem();
                dtcMessage.user2.key = 0xFFE1;
                dtcMessage.user2.text = TextUtils.isEmpty(user2ButtonTitle) ? "Button2" : user2ButtonTitle;
                dtcMessage.user2.enabled = false;
            }
            if ((features & 0x20) > 0) { // report info
                // This title is present in the body only when bit 0x20 is set, so it is read only
                // here.
                String reportinfoButtonTitle = reader.readString("UTF-8");
                dtcMessage.reportbtn = new DTCMessage.ButtonItem();
                dtcMessage.reportbtn.key = 65506;
                dtcMessage.reportbtn.text = TextUtils.isEmpty(reportinfoButtonTitle) ? "reportbtn" : reportinfoButtonTitle;
                dtcMessage.reportbtn.enabled = true;
            }
        }

        // Two bytes per item are skipped, then two bytes for each count in the header flag. Their
        // values are not used.
        for (int i = 0; i < n; i++) {
            reader.readByte();
            reader.readByte();
        }
        for (int i = 0; i < request.getHeader().getFixedHeader().getFlag(); i++) {
            reader.readByte();
            reader.readByte();
        }
        // With state 1, one mask byte per item follows, and & 0xFF keeps it in 0..255 instead of a
        // negative byte. Any other state gives 0.
        for (int j = 0; j < n; j++) {
            dtcMessage.items[j].btnMask = request.getHeader().getFixedHeader().getState() == 1
                    ? reader.readByte() & 0xFF : 0;
        }

        // The controller holds the same object that the next request will reuse and clear.
        context.dtcMessage = dtcMessage;
        context.message.setBody(JSON.toJSONString(dtcMessage));
        context.message.setCode(9);
        context.flushMessage();
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket request,
                                         DummyDAVMNotification response) {
        // The dummy path reuses the real handler. onUserInput never touches the null client or
        // notification.
        handleMessage(null, request, null);
    }

    @Override
    public final synchronized boolean onUserInput(UserInput input) {
        // Negative keys, and any input before a request exists, are ignored but still return true.
        if (input.key >= 0 && request != null) {
            if (input.values != null && input.values.length > 0) {
                // For these three keys, values[0] must be a decimal item index. It becomes the
                // focus index, and for 0xFFF5 it also selects that item's name.
                switch (input.key) {
                    case 0xFFE0:
                    case 0xFFE1:
                    case 0xFFF5:
                        request.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(input.values[0]));

                        if (input.key == 0xFFF5) {
                            context.selectedName = dtcMessage.items[Integer.valueOf(input.values[0])].name;
                        }

                        break;
                }
            }
            // The pressed key itself is stored as the selected index for every key, including keys
            // sent without values.
            request.getHeader().getFixedHeader().setSelectedIndex(input.key);
            request.writeTo(context.buffer);
            context.parameter.setMessageTime(new Date());
            // The request is serialized into context.buffer first. Its bytes are then copied and
            // timestamped before flush.
            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.sendParameterAndReset();
            return true;
        }
        return true;
    }
}
