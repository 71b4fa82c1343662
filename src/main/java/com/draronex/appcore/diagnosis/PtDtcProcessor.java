/*
 * Turns a fault-code page packet into a DTCMessage and sends user choices on that page back as the
 * same packet. onProcess reads a title and, per item, four strings. It then reads five
 * button-label strings, builds up to four buttons from the header's button bits, skips two bytes
 * per item and per flag, and reads per-item button masks. The result is published as JSON with
 * code 9. onUserInput edits the header of the packet kept by onProcess, so it relies on onProcess
 * having run since the last onEnter.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import app.pelnezo.DavmClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.comm.channel.FilePacket;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

/**
 * 故障码操作处理程序
 */

public class PtDtcProcessor extends DiagnosisProcessor {
    /**
     * Reused across packets while this page is active; each packet replaces its items array and
     * resets all four buttons to null.
     */
    private DTCMessage lastDTCMessage;
    /**
     * Kept so onUserInput can change its header fields and serialize it back to the context
     * buffer.
     */
    private FilePacket lastSharedMessage;

    protected PtDtcProcessor(DiagnosisController processorContext, int selfType) {
        super(processorContext, selfType);
    }

    @Override
    protected void onEnter(int fromType) {
        lastSharedMessage = null;
        lastDTCMessage = null;
    }

    /**
     * 清除之前的报文信息
     */
    @Override
    protected void onExit(int nextType) {
        lastSharedMessage = null;
        lastDTCMessage = null;
    }

    /**
     * Synchronized like onUserInput, so input handling never sees a message that is only partly
     * parsed.
     */
    @Override
    protected synchronized void onProcess(DAVMServiceClient client, FilePacket message, DAVMNotification notification) {
        if (lastDTCMessage == null) {
            lastDTCMessage = new DTCMessage();
        }
        lastDTCMessage.erase = null;
        lastDTCMessage.freeze = null;
        lastDTCMessage.user1 = null;
        lastDTCMessage.user2 = null;

        lastSharedMessage = message;

        lastDTCMessage.title = message.getHeader().getTitle();

        int itemCount = message.getHeader().getFixedHeader().getItemCount();

        lastDTCMessage.items = new DTCMessage.DTCItem[itemCount];

        ByteReader finder = new ByteReader();
        finder.reset(message.getBodyIndex(), message.getBody());

        // An exception on one item is caught and printed; fields not yet read stay null, and the
        // following reads continue from wherever the reader stopped.
        for (int i = 0; i < itemCount; i++) {
            try {
                lastDTCMessage.items[i] = new DTCMessage.DTCItem();
                lastDTCMessage.items[i].name = finder.readString("UTF-8");
                lastDTCMessage.items[i].text = finder.readString("UTF-8");
                lastDTCMessage.items[i].state = finder.readString("UTF-8");
                lastDTCMessage.items[i].help = finder.readString("UTF-8");
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        int buttonStyle = message.getHeader().getFixedHeader().getButton();
        // 跳过未使用的字段
        finder.readString("UTF-8");
        String clearText = finder.readString("UTF-8");
        String freezeText = finder.readString("UTF-8");
        String user1Text = finder.readString("UTF-8");
        String user2Text = finder.readString("UTF-8");
        // 0x1e covers bits 1 to 4, one per button; bit 0 plays no part here. For example,
        // buttonStyle 0x06 creates only erase and freeze. Each button starts disabled, and an
        // empty label falls back to a default text.
        if ((buttonStyle & 0x1e) > 0) {
            if ((buttonStyle & 0x02) > 0) {
                lastDTCMessage.erase = new DTCMessage.ButtonItem();
                lastDTCMessage.erase.key = 65521;
                lastDTCMessage.erase.text = TextUtils.isEmpty(clearText) ? "Erase" : clearText;
                lastDTCMessage.erase.enabled = false;
            }
            if ((buttonStyle & 0x04) > 0) {
                lastDTCMessage.freeze = new DTCMessage.ButtonItem();
                // 65525 is the key that onUserInput treats as an item selection that also records
                // the item's name.
                lastDTCMessage.freeze.key = 65525;
                lastDTCMessage.freeze.text = TextUtils.isEmpty(freezeText) ? "Freeze" : freezeText;
                lastDTCMessage.freeze.enabled = false;
            }
            if ((buttonStyle & 0x08) > 0) {
                lastDTCMessage.user1 = new DTCMessage.ButtonItem();
                lastDTCMessage.user1.key = 65504;
                lastDTCMessage.user1.text = TextUtils.isEmpty(user1Text) ? "Button1" : user1Text;
                lastDTCMessage.user1.enabled = false;
            }
            if ((buttonStyle & 0x10) > 0) {
                lastDTCMessage.user2 = new DTCMessage.ButtonItem();
                lastDTCMessage.user2.key = 65505;
                lastDTCMessage.user2.text = TextUtils.isEmpty(user2Text) ? "Button2" : user2Text;
                lastDTCMessage.user2.enabled = false;
            }
        }

        // 每个故障码跳过两个字节
        for (int i = 0; i < itemCount; i++) {
            finder.readByte();
            finder.readByte();
        }

        // 按flag的数量跳过两个字节
        for (int i = 0; i < message.getHeader().getFixedHeader().getFlag(); i++) {
            finder.readByte();
            finder.readByte();
        }

        // 故障码对应按钮掩码
        for (int i = 0; i < itemCount; i++) {
            int btnMask = 0;
            // When the fixed header's state is not 1, no mask bytes are read and every item's mask
            // is 0.
            if (message.getHeader().getFixedHeader().getState() == 0x01) {
                btnMask = finder.readByte() & 0xff;
            }
            lastDTCMessage.items[i].btnMask = btnMask;
        }

        // The parsed message is stored on the context and also sent as its JSON form with message
        // code 9.
        getContext().dtcMessage = lastDTCMessage;
        getContext().message.setBody(JSON.toJSONString(lastDTCMessage));
        getContext().message.setCode(9);
        getContext().flushMessage();
    }

    @Override
    protected void onProcessDummy(DavmClient davmServiceClient, FilePacket sharedMessage, DummyDAVMNotification notification) {
        // The dummy path reuses the real parser with a null client and null notification;
        // onProcess reads neither of them.
        onProcess(null, sharedMessage, null);
    }

    @Override
    public synchronized boolean onUserInput(UserInput userInput) {
        // A negative key returns true at once, without changing or sending the packet.
        if (userInput.getKey() < 0) { // 键值小于0, 不必发送确定键
            return true;
        }

        if (userInput.values != null && userInput.values.length > 0) {
            // For these three keys the first value is parsed as an item index and set as the focus
            // index. Key 65525 also stores that item's name, so a non-numeric or out-of-range
            // value throws here.
            switch (userInput.getKey()) {
                case 65525:
                    lastSharedMessage.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(userInput.values[0]));
                    getContext().selectedName = (lastDTCMessage.items[Integer.valueOf(userInput.values[0])].name);
                    break;
                case 65504:
                    lastSharedMessage.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(userInput.values[0]));
                    break;
                case 65505:
                    lastSharedMessage.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(userInput.values[0]));
                    break;
            }
        }

        // The key itself becomes the selected index, and then the whole packet is written to the
        // context buffer and sent with the current time.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());

        lastSharedMessage.writeTo(getContext().buffer);
        getContext().parameter.setMessageTime(new Date());
        getContext().parameter.setMessageContent(ByteBufUtil.getBytes(getContext().buffer));

        getContext().sendParameterAndReset();
        return true;
    }
}
