/*
 * Turns a TPMS screen payload from the diagnostic engine into a TpmsNewMessage and sends it on as
 * JSON with message code 43. It also coordinates key unlocking with the user's replies.
 * handleMessage stores the packet in request and records whether any tire is in the active state,
 * and onUserInput reuses that stored packet to answer, so it relies on handleMessage having run
 * first. While a tire is active, onUserInput sends nothing and only keeps the command in
 * pendingCommand. The next handleMessage then unlocks that command's key if the command is still
 * active.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.diagnosis.message.TpmsNewMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

public final class TpmsMessageParser extends BaseProcessor {
    /**
     * Cursor over the current packet body, recreated for every message.
     */
    public ByteReader payloadReader;
    /**
     * Packet from the last handleMessage call; onUserInput edits this same object and resends it.
     */
    public FilePacket request;
    public UserInput pendingCommand;
    /**
     * True when the last parsed message had a tire whose activeState low four bits equal 1. While
     * true, onUserInput holds back its reply.
     */
    public boolean hasActiveTire;

    public TpmsMessageParser(DiagnosisController controller, int state) {
        super(controller, state);
    }

    @Override
    public final void onStart(int typeCode) {
    }

    @Override
    public final void onStop(int typeCode) {
    }

    @Override
    public final boolean onUserInput(UserInput command) {
        // The command is stored even when nothing is sent, so a later handleMessage can unlock its
        // key.
        this.pendingCommand = command;
        this.request.getHeader().getFixedHeader().setSelectedIndex(command.key);
        byte[] bytes = null;
        // Only arrays of two or more ints go into the body. The item count becomes n, and each int
        // is cut to a short and copied as two bytes, e.g. [1, 2] gives a four-byte body and 70000
        // is cut to 4464.
        if (command.toIntArray() != null && command.toIntArray().length >= 2) {
            int n = command.toIntArray().length;
            request.getHeader().getFixedHeader().setItemCount(n);
            bytes = new byte[n * 2];
            int m = 0;
            for (int i = 0; i < n; i++) {
                byte[] b = DataUtils.shortToBytes((short) command.toIntArray()[i]);
                System.arraycopy(b, 0, bytes, m, 2);
                m += 2;
            }
        }
        // With fewer than two ints, only the selected key is unlocked. With an active tire,
        // neither path runs, and the method still returns true.
        if (!this.hasActiveTire) {
            if (bytes != null) {
                this.request.setBody(bytes);
                request.writeTo(context.buffer);
                DiagnosisUtils.stampTime(context.parameter);
                DAVMParameter parameter = context.parameter;
                DiagnosisUtils.sendContent(context.buffer, parameter, context);
            } else {
                context.sendUnlockSelectedKey(command.key);
            }
        }
        return true;
    }

    @Override
    public final void handleMessage(DAVMServiceClient cachedSDK, FilePacket request, DAVMNotification cachedSDKNotification) {
        // Stored so that onUserInput can answer on the same packet.
        this.request = request;
        payloadReader = new ByteReader();
        byte[] body = request.getBody();
        int bodyIndex = request.getBodyIndex();
        payloadReader.data = body;
        payloadReader.position = bodyIndex;
        // The packet's item count is passed through unchanged as message.flag.
        int flagV = DiagnosisUtils.getItemCount(request);
        TpmsNewMessage message = new TpmsNewMessage();
        message.flag = flagV;

        // Fields are read strictly in wire order, so the reads below must keep this exact
        // sequence. Each single byte is masked with 0xff to 0..255, which also caps every count
        // below at 255.
        int curMenuType = payloadReader.readByte() & 0xff;
        int idBase = payloadReader.readByte() & 0xff;
        int pressureUnit = payloadReader.readByte() & 0xff;
        int tempUnit = payloadReader.readByte() & 0xff;
        int tireSelect = payloadReader.readByte() & 0xff;

        message.curMenuType = curMenuType;
        message.idBase = idBase;
        message.pressureUnit = pressureUnit;
        message.tempUnit = tempUnit;
        message.tireSelect = tireSelect;
        int menuItemNum = payloadReader.readByte() & 0xff;
        // A count of zero gives an empty array, and the loop reads nothing for that section.
        TpmsNewMessage.MenuItem[] menuItem = new TpmsNewMessage.MenuItem[menuItemNum];
        for (int i = 0; i < menuItemNum; i++) {
            int menuType = payloadReader.readByte() & 0xff;
            String menuText = payloadReader.readString("UTF-8");
            int flagMenu = payloadReader.readByte() & 0xff;
            menuItem[i] = new TpmsNewMessage.MenuItem();
            menuItem[i].menuType = menuType;
            menuItem[i].menuText = menuText;
            menuItem[i].flagMenu = flagMenu;
        }
        message.menuItems = menuItem;
        int menuNum = payloadReader.readByte() & 0xff;
        TpmsNewMessage.TpmsMenu[] menus = new TpmsNewMessage.TpmsMenu[menuNum];
        for (int i = 0; i < menuNum; i++) {
            int menuType = payloadReader.readByte() & 0xff;
            menus[i] = new TpmsNewMessage.TpmsMenu();
            menus[i].menuType = menuType;
            int buttonNum = payloadReader.readByte() & 0xff;
            TpmsNewMessage.TpmsButton[] buttons = new TpmsNewMessage.TpmsButton[buttonNum];
            for (int j = 0; j < buttonNum; j++) {
                String btnName = payloadReader.readString("UTF-8");
                // The unsigned 32-bit id is cast to int, so values above 2147483647 turn negative,
                // e.g. 0xFFFFFFFF becomes -1.
                int btnId = (int) payloadReader.readUInt32();
                // Any nonzero byte means enabled, not only 1.
                boolean isEnabled = payloadReader.readByte() != 0;
                buttons[j] = new TpmsNewMessage.TpmsButton();
                buttons[j].btnName = btnName;
                buttons[j].btnId = btnId;
                buttons[j].isEnabled = isEnabled;
            }
            menus[i].buttons = buttons;
        }
        message.menus = menus;
        int tireNum = payloadReader.readByte() & 0xff;
        TpmsNewMessage.TpmsTire[] tires = new TpmsNewMessage.TpmsTire[tireNum];
        for (int i = 0; i < tireNum; i++) {
            // Each tire record is fifteen consecutive fields, with single bytes and strings
            // interleaved in exactly this order.
            int activeState = payloadReader.readByte() & 0xff;
            String activeId = payloadReader.readString("UTF-8");
            int activeIdType = payloadReader.readByte() & 0xff;
            String OBDID = payloadReader.readString("UTF-8");
            int obdType = payloadReader.readByte() & 0xff;
            String programID = payloadReader.readString("UTF-8");
            String programSn = payloadReader.readString("UTF-8");
            String pressure = payloadReader.readString("UTF-8");
            int pressureType = payloadReader.readByte() & 0xff;
            String sensorInfoFreq = payloadReader.readString("UTF-8");
            String sensorInfoTemp = payloadReader.readString("UTF-8");
            String batteryInfo = payloadReader.readString("UTF-8");
            int batteryType = payloadReader.readByte() & 0xff;
            int bubbleType = payloadReader.readByte() & 0xff;
            String bubbleInfo = payloadReader.readString("UTF-8");
            tires[i] = new TpmsNewMessage.TpmsTire();
            tires[i].activeState = activeState;
            tires[i].activeId = activeId;
            tires[i].activeIdType = activeIdType;
            tires[i].OBDID = OBDID;
            tires[i].obdType = obdType;
            tires[i].programID = programID;
            tires[i].programSn = programSn;
            tires[i].pressure = pressure;
            tires[i].pressureType = pressureType;
            tires[i].sensorInfoFreq = sensorInfoFreq;
            tires[i].sensorInfoTemp = sensorInfoTemp;
            tires[i].batteryInfo = batteryInfo;
            tires[i].batteryType = batteryType;
            tires[i].bubbleType = bubbleType;
            tires[i].bubbleInfo = bubbleInfo;
        }
        message.tires = tires;
        // These DTC and programming fields are read here but assigned to message further down;
        // only the read order has to match the payload.
        int Diagnosised = payloadReader.readByte() & 0xff;
        int DTCNum = payloadReader.readByte() & 0xff;
        int DTCType = payloadReader.readByte() & 0xff;
        int progInfoTire = payloadReader.readByte() & 0xff;
        int progInfoState = payloadReader.readByte() & 0xff;
        String progInfo = payloadReader.readString("UTF-8");
        int progProc = payloadReader.readByte() & 0xff;
        int progItemNum = payloadReader.readByte() & 0xff;
        TpmsNewMessage.ProgItem[] progItems = new TpmsNewMessage.ProgItem[progItemNum];
        for (int i = 0; i < progItemNum; i++) {
            String programID = payloadReader.readString("UTF-8");
            String programSn = payloadReader.readString("UTF-8");
            progItems[i] = new TpmsNewMessage.ProgItem();
            progItems[i].programID = programID;
            progItems[i].programSn = programSn;
        }
        message.progItems = progItems;
        // Only a byte equal to 1 enables the learn menu and means the title and content strings
        // are present. Any other value skips both reads and leaves them unset.
        boolean menuLearn = (payloadReader.readByte() & 0xff) == 1 ? true : false;
        message.menuLearn = menuLearn;
        if (menuLearn) {
            String menuLearnTitle = payloadReader.readString("UTF-8");
            String menuLearnContent = payloadReader.readString("UTF-8");
            message.menuLearnTitle = menuLearnTitle;
            message.menuLearnContent = menuLearnContent;
        }
        message.DTCNum = DTCNum;
        message.DTCType = DTCType;
        message.progInfoTire = progInfoTire;
        message.progInfoState = progInfoState;
        message.progInfo = progInfo;
        message.progProc = progProc;

        message.Diagnosised = Diagnosised;
        String sensorInfoTitleORIG = payloadReader.readString("UTF-8");
        message.sensorInfoTitleORIG = sensorInfoTitleORIG;
        int origNum = payloadReader.readByte() & 0xff;
        TpmsNewMessage.SensorInfoOrig[] origs = new TpmsNewMessage.SensorInfoOrig[origNum];
        for (int i = 0; i < origNum; i++) {
            String sensorInfoKeyORIG = payloadReader.readString("UTF-8");
            String sensorInfoValueORIG = payloadReader.readString("UTF-8");
            origs[i] = new TpmsNewMessage.SensorInfoOrig();
            origs[i].sensorInfoKeyORIG = sensorInfoKeyORIG;
            origs[i].sensorInfoValueORIG = sensorInfoValueORIG;
        }
        message.origs = origs;
        String sensorInfoTitleDRARONEX = payloadReader.readString("UTF-8");
        message.sensorInfoTitleDRARONEX = sensorInfoTitleDRARONEX;
        int sensorInfoDraronexNum = payloadReader.readByte() & 0xff;
        TpmsNewMessage.SensorInfoDraronex[] sensorInfoXtools = new TpmsNewMessage.SensorInfoDraronex[sensorInfoDraronexNum];
        for (int i = 0; i < sensorInfoDraronexNum; i++) {
            String sensorInfoKeyDRARONEX = payloadReader.readString("UTF-8");
            String sensorInfoValueDRARONEX = payloadReader.readString("UTF-8");
            sensorInfoXtools[i] = new TpmsNewMessage.SensorInfoDraronex();
            sensorInfoXtools[i].sensorInfoKeyDRARONEX = sensorInfoKeyDRARONEX;
            sensorInfoXtools[i].sensorInfoValueDRARONEX = sensorInfoValueDRARONEX;
        }
        message.sensorInfoXtools = sensorInfoXtools;
        int carInfoNum = payloadReader.readByte() & 0xff;
        TpmsNewMessage.CarInfo[] carInfos = new TpmsNewMessage.CarInfo[carInfoNum];
        for (int i = 0; i < carInfoNum; i++) {
            carInfos[i] = new TpmsNewMessage.CarInfo();
            carInfos[i].make = payloadReader.readString("UTF-8");
            carInfos[i].model = payloadReader.readString("UTF-8");
            carInfos[i].year = payloadReader.readString("UTF-8");
        }
        message.carInfos = carInfos;
        // WriteMapNullValue keeps null fields as explicit nulls in the JSON, such as the learn
        // title when menuLearn is false.
        context.message.setBody(JSON.toJSONString(message, SerializerFeature.WriteMapNullValue));
        context.message.setCode(43);
        context.flushMessage();
        // Reset before the scan, so a message without an active tire clears the state left by the
        // previous one.
        this.hasActiveTire = false;
        if (message.tires.length > 0) {
            for (int i = 0; i < message.tires.length; i++) {
                // Only the low four bits of activeState count, e.g. 0x21 gives 1 and marks an
                // active tire, while 0x12 gives 2. The scan stops at the first match and ends
                // false if none is found.
                int activeState = message.tires[i].activeState & 0xf;
                this.hasActiveTire = activeState == 1 ? true : false;
                if (activeState == 1) {
                    this.hasActiveTire = true;
                    break;
                }
            }
        }
        // The programming state is likewise reduced to its low four bits before the check.
        progInfoState = message.progInfoState & 0xf;
        // Nothing is unlocked unless the programming state is 1 or a tire is active. Without an
        // active tire, key 65529 is unlocked. With one, a still-active pending command gets its
        // own key unlocked and then overwritten with -1987; otherwise 65529 is unlocked.
        if (progInfoState == 1 || this.hasActiveTire) {
            if (!this.hasActiveTire) {
                context.sendUnlockSelectedKey(65529);
            } else {
                if (pendingCommand != null && pendingCommand.isActive()) {
                    context.sendUnlockSelectedKey(pendingCommand.key);
                    pendingCommand.key = -1987;
                } else {
                    context.sendUnlockSelectedKey(65529);
                }
            }
        }
    }

    @Override
    public final void handleDummyMessage(DavmClient cachedSDK, FilePacket request, DummyDAVMNotification notification) {
        // handleMessage ignores its client and notification arguments, so nulls suffice here.
        handleMessage(null, request, null);
    }
}
