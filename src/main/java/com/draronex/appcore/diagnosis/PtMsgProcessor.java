/*
 * Handles message-box packets: the header flag selects a VIN detail report for flag 16, and
 * otherwise a text message for the UI. Flags 14 and 15 also unlock the script, using 65532 if Esc
 * was pressed earlier and 65529 if not. A single MsgMessage object and the last shown text are
 * reused across calls, so a repeated box or text is not resent. onUserInput either records the
 * first Esc press or unlocks right away with the pressed key.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.appcore.diagnosis.message.MsgMessage;
import com.draronex.appcore.diagnosis.message.VinDetailMessage;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import app.files.FileUtils;
import app.storage.ScanFilePaths;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import app.pelnezo.DavmClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.comm.channel.FilePacket;

import java.io.UnsupportedEncodingException;

public class PtMsgProcessor extends DiagnosisProcessor{

    /**
     * Text of the last message sent to the UI; an identical non-empty text is skipped until this
     * is cleared.
     */
    private String lastText = "";

    /**
     * Set by the first Esc key (65532) and used on the next flag 14 or 15 packet, where that
     * packet's unlock uses 65532 and clears the flag.
     */
    private boolean isEscPressed;
    private MsgMessage lastMsgMessage;

    /**
     * One reader is created lazily and reset on each packet, so it is reused by every later call.
     */
    private ByteReader finder;
    protected PtMsgProcessor(DiagnosisController context, int ptType) {
        super(context, ptType);

    }

    public MsgMessage getLastMsgMessage() {
        return lastMsgMessage;
    }

    @Override
    protected void onEnter(int prevType) {
        isEscPressed = false;
        lastText = "";
    }

    @Override
    protected void onExit(int nextType) {

    }

    @Override
    protected void onProcess(DAVMServiceClient dacm, FilePacket sharedMessage, DAVMNotification notification) {
        int type = sharedMessage.getHeader().getFixedHeader().getFlag();
        // Flags 14 and 15 unlock the script before the text is handled, so the script carries on
        // while the box is shown.
        if(type == 15 || type == 14){
            if(isEscPressed)
            {
                unlock(65532);
            }
            else
            {    //给davm反馈线程解锁
                unlock(65529);
            }

            if(isEscPressed)
            {
                isEscPressed = false;
            }
        }

        // Flag 16 is a VIN detail report; every other flag, 14 and 15 included, is also shown as a
        // text message.
        if(type==16){
            processVinDetailMsg(dacm, sharedMessage, notification);
        }else {
            processMessageMsg(dacm, sharedMessage, notification);
        }
    }

    @Override
    protected void onProcessDummy(DavmClient dacm, FilePacket sharedMessage, DummyDAVMNotification notification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    public boolean onUserInput(UserInput userInputObject) {
        lastText = "";//每次手动发送unlock之后，需要手动清空lastText的值，避免lastText存下来了上次文本消息的内容，而导致获取到的当前MsgMessage收不到新的消息
        //当当前是处于接收message界面的时候，本次用户输入必须处于Esc按键时，收不到新的message消息直接退出，
        //不需要发送unlock操作执行完Esc即可。
        if (!isEscPressed && userInputObject.getKey() == 65532) {
            // Only the first Esc is deferred. A second Esc while the flag is still set unlocks at
            // once with 65532.
            isEscPressed = true;
        } else {
            unlock(userInputObject.getKey());
        }
        return true;
    }

    private void unlock(int key) {
        getContext().sendControl("UNLOCK_WITH_SELECTED_KEY", String.valueOf(key));
    }

    private void processVinDetailMsg(DAVMServiceClient dacm, FilePacket sharedMessage, DAVMNotification notification){
        int type = sharedMessage.getHeader().getFixedHeader().getFlag();
        VinDetailMessage vinDetailMessage = new VinDetailMessage();

        vinDetailMessage.flag = type;
        vinDetailMessage.title = sharedMessage.getHeader().getTitle();
        // The VIN is taken from the context's arg1, not from the packet.
        vinDetailMessage.vin = getContext().arg1;
        if (finder == null) {
            finder = new ByteReader();
        }
        finder.reset(sharedMessage.getBodyIndex(), sharedMessage.getBody());
        // Only in mode 1 is the body read, the scan path saved, and the notification sent; in
        // every mode the script is then unlocked.
        if(getContext().mode == 1){
            try {
                vinDetailMessage.text = finder.readString("UTF-8");
                String tmpScanPath = finder.readString("UTF-8");
                getContext().arg2 = tmpScanPath;
                vinDetailMessage.scanPath = getContext().arg2;
                // The scan path is stored in a file whose location is built from the VIN,
                // replacing any earlier content.
                FileUtils.writeString(ScanFilePaths.buildScanPath(getContext().context, vinDetailMessage.vin), vinDetailMessage.scanPath, "UTF-8", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String jsonStr = vinDetailMessage.getBodyStr();
            byte[] jsonStrBytes = null;
            try {
                // If the bytes cannot be produced, a null payload is passed on to the
                // notification.
                jsonStrBytes = jsonStr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            getContext().reporter.sendNotification(jsonStrBytes, 0x79, 0x4);
            
        }
        // 0x3/3 evaluates to key 1.
        unlock(0x3/3);
    }

    private void processMessageMsg(DAVMServiceClient dacm, FilePacket sharedMessage, DAVMNotification notification){
        // The same instance is updated in place and returned by getLastMsgMessage.
        if(lastMsgMessage == null) {
            lastMsgMessage = new MsgMessage();
        }
        lastMsgMessage.title = DataUtils.escapeString(sharedMessage.getHeader().getTitle());

        int type = sharedMessage.getHeader().getFixedHeader().getFlag();

        int index = sharedMessage.getHeader().getFixedHeader().getItemIndex();     //拿到当前的消息索引
        //当返回的消息为信息框，且消息ID与上次返回的该消息ID相同，则不给过去显示，新的消息提示框索引与flag都是相同的
        if(type == 0x0E && lastMsgMessage.flag == type && lastMsgMessage.index == index)
        {
            return;
        }
        // The flag and index are recorded before the text check, so a box that is skipped for
        // repeating its text still updates them.
        lastMsgMessage.flag = type;   //记录本次返回的消息类型
        lastMsgMessage.index = index; //记录本次返回的消息ID

        if (finder == null) {
            finder = new ByteReader();
        }
        finder.reset(sharedMessage.getBodyIndex(), sharedMessage.getBody());

        try {
            // If reading fails, the text becomes empty and the message is still sent; that empty
            // text is not stored in lastText.
            lastMsgMessage.text = DataUtils.escapeString(finder.readString("UTF-8"));
            //比较 上一个加载的 显示文本消息和当前加载的 显示文本消息的内容是否一致，如果一致，则不要反馈到前端
            if (!TextUtils.isEmpty(lastText) && lastText.equals(lastMsgMessage.text)) {
                return;
            }
            //保存本次加载后的 显示的文本消息内容
            lastText = lastMsgMessage.text;
            Log.d("MSG", ">>>>>>>" + lastMsgMessage.text);
        } catch (Exception e) {
            lastMsgMessage.text = "";
            e.printStackTrace();
        }


        // Null fields are written explicitly. Afterwards, any \r, \n or \t whose backslash was
        // itself escaped in the JSON is collapsed to a single escape, so the UI decodes a real
        // carriage return, newline or tab.
        String str = JSON.toJSONString(lastMsgMessage, SerializerFeature.WriteMapNullValue);
        if(str!=null&&str.length()>0){
            //处理斜杠、换行等\r \n的解析
            if(str.contains("\\\\r"))
            {
                str=str.replace("\\\\r","\\r");
            }
            if(str.contains("\\\\n"))
            {
                str=str.replace("\\\\n","\\n");
            }
            if(str.contains("\\\\t"))
            {
                str=str.replace("\\\\t","\\t");
            }
        }
        getContext().message.setBody(str);
        // The UI reads code 4 as a text message.
        getContext().message.setCode(4);
        getContext().flushMessage();
    }


}
