/*
 * Answers information queries from the diagnostic script: onProcess reads a query type from the
 * packet body, builds a reply from device, session, settings or channel state, and sends it back
 * on the same packet. Most types get a C binary head followed by a C string, while types 0, 6, 7
 * and 8 send raw bytes as they are. Type 2 is the exception: it only posts a code 100 message to
 * the UI and keeps the packet, and onUserInput answers it later when key 100 arrives. The two
 * static type fields are shared by every instance and feed the type 0 reply.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.framework.ByteReader;
import android.text.TextUtils;

import com.draronex.appcore.thirdservice.QRCodeHelper;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.ActivityManager;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.fwcom.ThreadWaitUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import app.pelnezo.DavmClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import app.comm.channel.FilePacket;
import com.draronex.settings.AdasProfile;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PtInfoProcessor extends DiagnosisProcessor {
    protected PtInfoProcessor(DiagnosisController context, int ptType) {
        super(context, ptType);
    }
    /**
     * Static, so one value is shared by all instances; the initial -1 means unset, which makes the
     * type 0 reply fall back to mExpertType.
     */
    private static int mTDS900Tupe = -1;
    public static int getmTDS900Tupe() {
        return mTDS900Tupe;
    }
    public static void setmTDS900Tupe(int type){
        mTDS900Tupe = type;
    }
    /**
     * Also static; it is only read when mTDS900Tupe is negative.
     */
    private static int mExpertType; // 机型
    public static void setExpertType(int iType) {
            mExpertType = iType;
    }
    public static int getExpertType() {
        return mExpertType;
    }
    /**
     * Reply text for the current request; it is reset to empty before each switch and may be
     * overwritten by the QR listener in case 12.
     */
    private String strRet;

    /**
     * Packet of the last type 2 request, kept so that onUserInput can send its reply after the UI
     * answers.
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
        // The body holds a type byte, one skipped byte, a binary block and a UTF-8 string; the
        // string is read only to advance past it.
        ByteReader finder = new ByteReader();
        finder.reset(sharedMessage.getBodyIndex(), sharedMessage.getBody());
        try {
            byte type = finder.readByte();
            finder.readByte();
            // The binary block becomes the C binary head of string replies, unless case 5 replaces
            // it.
            byte[] bufferRet = finder.readBytes();
            finder.readString("UTF-8");
            strRet="";
            byte[] bufferReturn=null;
            switch (type) {
                case 0:
                    // Four-byte reply of 0x00, 0x01 and the model type twice; the cast keeps only
                    // the low 8 bits, so for example 300 is sent as 44.
                    bufferReturn= new byte[4];
                    bufferReturn[0]=0x00;
                    bufferReturn[1]=0x01;
                    if(getmTDS900Tupe()>=0){
                        bufferReturn[2]=(byte)getmTDS900Tupe();
                        bufferReturn[3]=(byte)getmTDS900Tupe();
                    }else {
                        bufferReturn[2]=(byte)getExpertType();
                        bufferReturn[3]=(byte)getExpertType();
                    }
                    break;
                case 1:
                    // Wild-mode devices report their package suffix instead of the model name.
                    if(DeviceCompat.getDeviceMode(getContext().context)== DeviceCompat.DeviceType.Wild) {
                        strRet = DeviceCompat.getPackageSuffix(getContext().context);
                    }
                    else{
                        strRet = DeviceCompat.getModel(getContext().context);
                    }
                    if("EDU91".equals(strRet)){
                        strRet = "E2";
                    }


                   // The upper-casing is case-sensitive: "abc" becomes "ABC", while "xG2y" is left
                   // as is; "EDU91" ends up as "E2".
                   if(!strRet.contains("G2")){
                       strRet = strRet.toUpperCase();
                   }


                    break;
                case 2:
                    // No reply is sent yet; the UI gets an empty code 100 message, and onUserInput
                    // later answers on the stored packet.
                    getContext().message.setBody("");
                    getContext().message.setCode(100);
                    getContext().flushMessage();
                    lastSharedMessage=sharedMessage;
                    return;
                case 3://软件版本号
                    strRet =
                            getContext().packageInfo.getVersionName();
                    break;
                case 4://是否使用KC501
                    // The reply is "0" only when KC501 is supported, the user model starts with
                    // I80PAD in any case, and the session was created before a fixed cutoff;
                    // otherwise it is "1".
                    Boolean modelProfileKc501 = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportKC501();
                     if(modelProfileKc501 !=null && modelProfileKc501) {
                         Boolean isUndefinedModel = false;
                         if (getContext().getApplicationSettings().getUserProfile().getModel().toUpperCase().startsWith("I80PAD")) {
                             isUndefinedModel = true;
                         }
                         OperatingResult opResult = getContext().getApplicationContext().getSessionManager().getCurrentSession();
                         // With no session or no create time, the current time is used, so the
                         // before-cutoff test fails and the reply is "1".
                         Date createTime = new Date();
                         if (opResult != null) {
                             LoginServiceResult loginServiceResult = (LoginServiceResult) opResult.Result;
                             if (loginServiceResult != null && loginServiceResult.CreateTime != null) {
                                 createTime = loginServiceResult.CreateTime;
                             }
                         }
                         SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                         // A parse failure here would be caught by the outer handler, and then no
                         // reply is sent.
                         Date startTime = simpleDateFormat.parse("2019-04-30 00:00:01");
                         if (isUndefinedModel && (createTime.compareTo(startTime) < 0)) {
                             strRet = "0";
                         } else {
                             strRet = "1";
                         }
                     }else{
                         strRet = "1";
                     }

                    break;
                case 5: //USB
                    // This replaces the block read from the body, so the head carries this one
                    // flag byte: 1 for channel types 1 and 8, otherwise 0. Because strRet stays
                    // empty, the reply is that head plus a zero byte.
                    bufferRet = new byte[1];
                    IVCIChannel channel;
                    channel = getContext().getVci().getChannel();
                    if(channel != null &&
                            (channel.getChannelType()== 1
                            ||channel.getChannelType()== 8)) {
                        bufferRet[0] = 1;
                    } else{
                        bufferRet[0] = 0;
                    }
                    break;
                case 6://adas是否激活
                    // Six means one byte: 1 when the profile exists and is activated, otherwise 0.
                    AdasProfile adasProfile = getContext().getApplicationContext().getAdasManager().getAdasActivationStatus();
                    if(adasProfile !=null) {
                        bufferReturn= new byte[1];
                        bufferReturn[0]=(byte) (adasProfile.isActivate() ? 1 : 0);
                    } else {
                        bufferReturn= new byte[1];
                        bufferReturn[0]=(byte) (0);
                    }
                    break;
                case 7: // 连接平台方式
                    int netportType = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getNetportType();
                    bufferReturn = new byte[1];
                    // Only the low 8 bits of the netport type are sent.
                    bufferReturn[0] = (byte)netportType;
                    break;
                case 8:
                    Boolean supportStreamP = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportNewStream();
                    bufferReturn = new byte[1];

                    if(supportStreamP!=null && supportStreamP) {
                        bufferReturn[0]=(byte) (1);
                    } else {
                        bufferReturn[0]=(byte) (0);
                    }
                    break;
                case 9://软件版本码
                    strRet = AppUtils.getVersionCode(getContext().context) + "";
                    break;
                case 12://扫码
                    // The listener stores the recognised text in strRet. The thread then blocks in
                    // Wait(), so the reply holds whatever the listener has stored by the time the
                    // wait ends.
                    QRCodeHelper.getInstance(ActivityManager.getInstance().getCurrentActivity()).choicePhoto(new QRCodeHelper.RecognitionListener() {
                        @Override
                        public void onRecognition(String resutlCode) {
                            strRet=resutlCode;
                        }
                    });
                    ThreadWaitUtils.getInstance().Wait();
                    break;
                default:
                    break;
            }
            // Types 0, 6, 7 and 8 already filled bufferReturn and skip assembly. Every other type,
            // including unknown ones, is sent as head plus C string, or head plus a zero byte.
            if(type!=0&&6!=type&&7!=type&&8!=type) {
                // The head is built from bufferRet, which is the body's block, or the single flag
                // byte for case 5.
                byte[] head = ByteUtils.convertCBinary(bufferRet);
                if (!TextUtils.isEmpty(strRet)) {
                    byte[] bufferTemp = ByteUtils.convertCStringBytes(strRet);
                    bufferReturn = new byte[bufferTemp.length];
                    int index = 0;
                    // A type 12 reply is only the string bytes with no head; this larger buffer
                    // replaces the one allocated just above.
                    if (type != 12) {
                        bufferReturn = new byte[head.length + bufferTemp.length];

                        System.arraycopy(head, 0, bufferReturn, index, head.length);

                        index += head.length;
                    }
                    System.arraycopy(bufferTemp, 0, bufferReturn, index, bufferTemp.length);
                } else {
                    // With empty text the reply ends in one 0x00 byte after the head, so the
                    // receiver still gets an empty string.
                    bufferReturn = new byte[head.length + 1];
                    System.arraycopy(head, 0, bufferReturn, 0, head.length);
                    int index = 0;
                    bufferReturn[head.length + index] = 0x0;
                }
            }
            sharedMessage.setBody(bufferReturn);
            // The same packet goes back with its body replaced and the selected index set to
            // 65530.
            sharedMessage.getHeader().getFixedHeader().setSelectedIndex(65530);
            sendMessage(sharedMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProcessDummy(DavmClient dacm, FilePacket sharedMessage, DummyDAVMNotification notification) {
        // The dummy path reuses the real handler with no client and no notification; neither one
        // is read there.
        onProcess(null, sharedMessage, null);
    }

    @Override
    public boolean onUserInput(UserInput userInputObject) {
        // Key 100 answers the pending type 2 request. The reply is an empty C binary head followed
        // by values[0] as a C string, or only the head if encoding fails.
        if (userInputObject.getKey() == 100) {
            byte[] bufferRet = ByteUtils.convertCBinary(new byte[] {});
            byte[] bufferTemp = new byte[0];
            try {
                bufferTemp = ByteUtils.convertCStringBytes(userInputObject.values[0]);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] bufferReturn = new byte[bufferRet.length + bufferTemp.length];
            System.arraycopy(bufferRet, 0, bufferReturn, 0, bufferRet.length);
            int index = 0;
            System.arraycopy(bufferTemp, 0, bufferReturn, bufferRet.length + index, bufferTemp.length);
            // This needs a prior type 2 request; lastSharedMessage is only assigned there.
            lastSharedMessage.setBody(bufferReturn);
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(65530);
            sendMessage(lastSharedMessage);
            return true;
        }
        return false;
    }
}
