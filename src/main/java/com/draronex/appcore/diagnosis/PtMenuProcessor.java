/*
 * Shows a script menu: onProcess reads the item strings from the packet body, removes inline
 * picture tags whose id is not known, and posts the menu to the UI as code 1 JSON. The packet is
 * kept, and onUserInput sends it back with the chosen key as its selected index. A trace file is
 * prepared for each menu before anything is read.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.appcore.diagnosis.message.MenuMessage;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.bpic.BpicManager;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import app.pelnezo.DavmClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.comm.channel.FilePacket;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;

public class PtMenuProcessor extends DiagnosisProcessor{

    protected PtMenuProcessor(DiagnosisController context, int ptType) {
        super(context, ptType);
    }

    /**
     * Menu packet sent back on selection; onUserInput needs onProcess to have run first.
     */
    private FilePacket lastSharedMessage;

    @Override
    protected void onEnter(int prevType) {

    }

    @Override
    protected void onExit(int nextType) {

    }

    @Override
    protected void onProcess(DAVMServiceClient dacm, FilePacket sharedMessage, DAVMNotification notification) {
        lastSharedMessage = sharedMessage;

        // Called before the body is read, so a trace file is ready for each menu shown.
        getContext().prepareTraceFile();

        // The header's item count sets how many strings are read from the body.
        int itemCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        MenuMessage menuMessage = new MenuMessage();
        menuMessage.title = sharedMessage.getHeader().getTitle();

        String culture2 = getContext().packageInfo.getSelectedCulture();

        // For Chinese cultures, a title that CommonUtils flags as messy is replaced by the
        // package's text.
        if((culture2.toLowerCase().contains("cn")|| culture2.toLowerCase().contains("zh")) && CommonUtils.isMessyCode(menuMessage.title)){
            menuMessage.title=getContext().packageInfo.getText();
        }
        ArrayList<String> temp = new ArrayList<>();
        String TempStr;
        ByteReader finder = new ByteReader();
        finder.reset(sharedMessage.getBodyIndex(), sharedMessage.getBody());

        // A string that fails to read is skipped, and empty strings are dropped, so the menu can
        // hold fewer than itemCount items.
        for (int i = 0; i < itemCount; i++) {
            try {
                TempStr = finder.readString("UTF-8");
                if (!TextUtils.isEmpty(TempStr)) {
                    // An item keeps its tag only when a '#' comes after the first '<' and before
                    // the next '>', and the id between them names a known picture. For example,
                    // "Oil<p#A12>" stays whole if A12 is known, and otherwise becomes "Oil".
                    if (TempStr.contains("<") && TempStr.contains(">")) {
                        int tagStart = TempStr.indexOf("<");
                        int hashAt = TempStr.indexOf("#", tagStart);
                        if(hashAt >= 0 && hashAt < TempStr.indexOf(">", tagStart)){
                            String signFlowSet = TempStr.substring(TempStr.indexOf("<"));
                            String signFlowBpic = signFlowSet.substring(signFlowSet.indexOf("#")+1,signFlowSet.indexOf(">"));
                            // Only the part before a second '#' is the id: "<p#B#x>" gives "B".
                            if(signFlowBpic.contains("#")){
                                signFlowBpic = signFlowBpic.substring(0,signFlowBpic.indexOf("#"));
                            }
                            if(!TextUtils.isEmpty(signFlowBpic)) {
                                BpicManager bpicManager = getContext().core.bpicManager;
                                if (bpicManager != null) {
                                    if (!bpicManager.hasValueId(signFlowBpic)) {
                                        // Stripping cuts the item at its first '<', so
                                        // "Oil<p#A12>" becomes "Oil".
                                        TempStr = TempStr.substring(0, TempStr.indexOf("<"));
                                    }
                                }else{
                                    TempStr = TempStr.substring(0, TempStr.indexOf("<"));
                                }
                            }else {
                                TempStr = TempStr.substring(0, TempStr.indexOf("<"));
                            }
                        }else {
                            TempStr = TempStr.substring(0, TempStr.indexOf("<"));
                        }
                    }
                    temp.add(TempStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The list is copied to an array before clear(), so the message keeps its items.
        menuMessage.items = temp.toArray(new String[temp.size()]);
        temp.clear();

        getContext().message.setBody(JSON.toJSONString(menuMessage));
        // The UI reads code 1 as a menu.
        getContext().message.setCode(1);
        getContext().flushMessage();
        menuMessage.title = null;
    }

    @Override
    protected void onProcessDummy(DavmClient dacm, FilePacket sharedMessage, DummyDAVMNotification notification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    public boolean onUserInput(UserInput userInputObject) {
        // The UI key is used directly as the packet's selected index.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInputObject.getKey());
        lastSharedMessage.writeTo(getContext().buffer);
        getContext().parameter.setMessageTime(new Date());
        getContext().parameter.setMessageContent(ByteBufUtil.getBytes(getContext().buffer));
        getContext().sendParameterAndReset();
        return true;
    }

}
