/*
 * Shows a progress page: each packet's items are decoded into a ProgMessage, which is reused
 * across packets and flushed as JSON with code 19. Replies happen only when the stored packet's
 * header type is 5, 6, 7, 17, 18 or 19. In that case the user's key is written into the packet as
 * both status and focus index, with any text values as the new body, and the packet is sent back.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ProgMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

/**
 * 进度条
 */
public final class ProgressHandler extends BaseProcessor {
    /**
     * Kept between packets, with only its items rebuilt; onStart and onStop discard it.
     */
    public ProgMessage progMessage;
    public FilePacket request;

    public ProgressHandler(DiagnosisController controller, int type) {
        super(controller, type);
    }

    @Override
    public final void onStart(int flag) {
        progMessage = null;
        request = null;
    }

    @Override
    public final void onStop(int flag) {
        progMessage = null;
        request = null;
    }

    @Override
    public final void handleMessage(DAVMServiceClient sender, final FilePacket request, DAVMNotification pdu) {
        this.request = request;
        // The existing object is reused, with its old items dropped before the new array is
        // filled.
        if (progMessage != null)
            progMessage.items = null;
        else
            progMessage = new ProgMessage();

        progMessage.title = request.getHeader().getTitle();

        int itemCount = request.getHeader().getFixedHeader().getItemCount();
        progMessage.items = new ProgMessage.ProgItem[itemCount];

        ByteReader reader = new ByteReader();
        reader.reset(request.getBodyIndex(), request.getBody());

        // Each item holds three UTF-8 strings and a flag byte. If one item fails to parse, the
        // error is printed, that slot stays null and the loop moves on.
        for (int i = 0; i < itemCount; i++) {
            try {
                ProgMessage.ProgItem item = new ProgMessage.ProgItem();
                item.explain = reader.readString("UTF-8");
                item.value = reader.readString("UTF-8");
                item.buttonText = reader.readString("UTF-8");
                item.flag = reader.readByte();
                // The id is the item's position in the packet.
                item.id = i;

                progMessage.items[i] = item;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        String msgJson = JSON.toJSONString(progMessage);
        context.message.setBody(msgJson);
        context.message.setCode(19);
        context.flushMessage();
    }

    @Override
    public final void handleDummyMessage(DavmClient sender, FilePacket request, DummyDAVMNotification pdu) {
        handleMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput action) {
        // Uses the stored packet, so a packet must have arrived since onStart or onStop cleared
        // it.
        int type = request.getHeader().getFixedHeader().getType();
        switch (type) {
            //若没有这几个指令, 那么不用响应
            case 5:
            case 6:
            case 7:
            case 18:
            case 17:
            case 19:
                String language = context.settings.getUserProfile().getCulture();
                int val = action.key;
                if (action.values != null && action.values.length > 0) {
                    // Values are encoded with the user's culture; if encoding returns null, the
                    // packet keeps its previous body.
                    byte[] body = encodeStrings(language, action.values);
                    if (body != null)
                        request.setBody(body);
                }
                // The same key is used as both status and focus index; the method then returns
                // true, and any other type returns false.
                DiagnosisUtils.setStatus(request, val);
                request.getHeader().getFixedHeader().setFocusIndex(val);
                request.writeTo(context.buffer);
                DiagnosisUtils.stampTime(context.parameter);
                DiagnosisUtils.sendContent(context.buffer, context.parameter, context);
                return true;
            default:
                break;
        }
        return false;
    }
}
