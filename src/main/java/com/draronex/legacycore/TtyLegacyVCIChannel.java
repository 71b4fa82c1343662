/*
 * Opens a VCI box through the native MyExport layer on comm 1 and keeps its serial number, type
 * and a reboot-on-power-up flag. onOpen connects, selects comm 1 and calls initializeVCI, which
 * powers an integrated box on, probes it with initBox and then picks a smart-entry mode from the
 * user profile and configuration. When the probe fails on an integrated box, onOpen flips the
 * reboot flag, clears the device's firmware-downloaded mark and retries once. The value that
 * worked is stored under the SupportRebootVci preference, which setSupportRebootVci reads back.
 * Success is reported with postChannelOpened, and failure with a thrown exception or
 * postChannelClosed.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.Configurations;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.util.HashMap;
import java.util.Iterator;

public class TtyLegacyVCIChannel extends VCIChannelImpl {

    private static final String TAG = "DRARONEX debug";
    //vci serial no
    private String vciSerialNo;
    //vci type id.
    private int vciType;
    //device.vciIntegrated
    private Boolean isVCIIntegrated;
    //device.supportRebootVci
    private Boolean isSupportRebootVci;
    /**
     * Handed to MyExport.ignoreDownloadVci at the start of every initializeVCI call, so a change
     * applies from the next initialisation on.
     */
    private boolean ignoreDownloadVci;

    public TtyLegacyVCIChannel(Context context) {
        super(context);
        setChannelType(1);
    }

    /**
     * 构造函数
     *
     * @param context     上下文
     * @param channelName 设备名
     */
    public TtyLegacyVCIChannel(Context context, String channelName) {
        this(context);
        setName(channelName);
    }

    public String getVciSerialNo() {
        return vciSerialNo;
    }

    public int getVciType() {
        return vciType;
    }

    protected void setVciSerialNo(String vciSerialNo) {
        this.vciSerialNo = vciSerialNo;
    }

    protected void setVciType(int vciType) {
        this.vciType = vciType;
    }


    /**
     * get vci integrated.
     *
     * @return true if vci is integrated.
     */
    public Boolean getVCIIntegrated() {
        return isVCIIntegrated;
    }

    /**
     * set vci integrated.
     */
    public void setVCIIntegrated(Boolean VCIIntegrated) {
        isVCIIntegrated = VCIIntegrated;
    }

    /**
     * is support reboot vci.
     */
    public Boolean isSupportRebootVci() {
        return isSupportRebootVci;
    }

    /**
     * set support reboot vci.
     *
     * @param supportRebootVci supportRebootVci
     */
    public void setSupportRebootVci(Boolean supportRebootVci) {
        // A null argument changes nothing. Otherwise the stored SupportRebootVci preference is
        // read with the argument as the fallback, and the field is set only if that read yields a
        // Boolean.
        if (null != supportRebootVci) {
            Object value = SharedPreferencesHelper.getInstance().get("SupportRebootVci", supportRebootVci.booleanValue());
            if (null != value
                    && value instanceof Boolean) {
                this.isSupportRebootVci = ((Boolean) value).booleanValue();
            }
        }
    }

    public ConnectState getErrorState() {
        // Returns the static state held by MyExport rather than a per-channel value; initializeVCI
        // clears it before each probe.
        return MyExport.connectState;
    }

    /*
     * 方法名称：initializeVCIForDetectingAvailable
     * 描述：	 VCI模块初始化
     * 参数：	 无
     * 返回：	false 初始化失败 true 初始化成功
     */
    public boolean initializeVCIForDetectingAvailable() {
        boolean allowInit = initializeVCI();
        // On failure the channel is marked closed and powered off through onClose, and clients are
        // told with postChannelClosed(false, ...).
        if (!allowInit) {
            setState(false);
            onClose();
            //通知客户端关闭设备.
            postChannelClosed(false, new Exception("init vci failed when detection."));
            return false;
        }
        return true;
    }

    @Override
    protected void onOpen() throws Exception {
        String strDevice = getName();
        // Appends |NONE unless the name already ends with NONE, e.g. ttyS1 becomes ttyS1|NONE; the
        // result is used only for initConnect.
        if (!strDevice.endsWith("NONE")) {
            strDevice += "|NONE";
        }

        boolean allowInitConnect = false;
        Log.d("tty", "initComm:" + strDevice);
        allowInitConnect = MyExport.initConnect(1, strDevice);
        // A failed connect still runs onClose, which closes comm 1 and powers the box off, before
        // open fails.
        if (!allowInitConnect) {
            onClose();
            throw new Exception("no vci channel found.");
        }
        /*
         * 设置当前使用通道
         */
        MyExport.setComm(1);
        Log.d(TAG, ">>>>>>>>The serial port is initialized.");
        boolean isVCIInitialized = initializeVCI();
        if (!isVCIInitialized) {
            // Only an integrated box gets a second attempt; any other box is closed and open fails
            // at once.
            boolean vciIntegrated = getVCIIntegrated();
            Log.e(TAG, ">>>>>>>>VCIIntegrated:" + vciIntegrated);
            if (!vciIntegrated) {
                onClose();
                throw new Exception("can not initialize vci device.");
            }

            //resetting lastdownload flag so that vci firmware will be perform to be upgrade when next time.
            MyExportEnvironment environment = MyExport.getEnvironment();
            String serialNo = DeviceCompat.getSerialNo(getContext());
            if (null != environment && !TextUtils.isEmpty(serialNo)) {
                Log.e(TAG, ">>>>>>>>Resetting download status");
                environment.setVCIFirmwareDownloaded(serialNo, false);
            }

            Log.d(TAG, ">>>>>>>>Try init vci again, reversal parameter.");
            //切换配置.
            isSupportRebootVci = isSupportRebootVci == null || !isSupportRebootVci;
            isVCIInitialized = initializeVCI();
            if (!isVCIInitialized) {
                onClose();
                throw new Exception("can not initialize vci device.");
            }
            // The flipped value is saved only after the retry succeeds, so a failed flip never
            // replaces the stored preference.
            SharedPreferencesHelper.getInstance().put("SupportRebootVci", isSupportRebootVci);
            //通知客户端vci初始化成功.
            Log.e(TAG, ">>>>>>>>Initialization succeeded");
            postChannelOpened();
        } else {
            Log.d("--->tty", "初始化串口成功。。。。。。。");
            //设置成功获取的vci配置项.
            SharedPreferencesHelper.getInstance().put("SupportRebootVci", isSupportRebootVci());
            //通知客户端vci初始化成功.
            postChannelOpened();
        }
    }

    /**
     * 关闭设备
     */
    @Override
    protected void onClose() {
        // Powers the box off unconditionally, while powerOnIntegratedVCI powers it on only when
        // DeviceCompat.isVciDevice holds.
        MyExport.closeComm(1);
        DeviceCompat.powerOffVci(getContext());
    }

    @Override
    public int write(byte[] data, int offset, int size) {
        return 0;
    }

    @Override
    public int read(byte[] buffer) {
        return 0;
    }

    @Override
    public void select() {
        MyExport.setComm(1);
    }


    /**
     * power on if vci integrated.
     *
     * @param context 上下文
     */
    private void powerOnIntegratedVCI(Context context) {
        // Does nothing unless the device reports an integrated box. In that case it powers the box
        // on, pauses with MiscUtils.sleep(100) and then sends an RTS pulse that carries the reboot
        // flag, in that order.
        if (DeviceCompat.isVciDevice(context)) {
            DeviceCompat.powerOnVci(context);
            MiscUtils.sleep(100);
            Log.d(TAG, "powerOnIntegratedVCI:" + isSupportRebootVci());
            DeviceCompat.pulseWireRts(context, isSupportRebootVci());
        }
    }

    public boolean isIgnoreDownloadVci() {
        return ignoreDownloadVci;
    }

    public void setIgnoreDownloadVci(boolean ignoreDownloadVci) {
        this.ignoreDownloadVci = ignoreDownloadVci;
    }

    /**
     * initialize the vci box and read its serial no and type.
     *
     * @return true if a vci box was found.
     */
    @Override
    public boolean initializeVCI() {
        //保证盒子初始化前，无连接状态.
        MyExport.clearConnectState();

        //power on vci if integrated.
        powerOnIntegratedVCI(getContext());

        Log.i(TAG, "是否忽略固件下载:" + isIgnoreDownloadVci());
        // Set before initBox, so the probe already honours the current ignoreDownloadVci value.
        MyExport.ignoreDownloadVci(isIgnoreDownloadVci());

        // Smart entry is turned off before probing and reopened only after a box is found, so a
        // failed probe leaves it off.
        MyExport.shareCloseSmartEnter();
        HashMap<String, String> box = MyExport.initBox();
        boolean isOK = false;
        if (null != box)
            box.isEmpty();
        // Only the first key from initBox is used, as the serial number, with its value as the
        // type; when there are several entries, HashMap order decides which one is taken. An empty
        // or missing type counts as 0, e.g. {A1=""} gives serial A1 and type 0, and a non-numeric
        // type makes parseInt throw NumberFormatException.
        if (null != box && !box.isEmpty()) {
            Iterator<String> iterator = box.keySet().iterator();
            if (iterator.hasNext()) {
                vciSerialNo = iterator.next();
                String vciTypeStr = box.get(vciSerialNo);
                vciTypeStr = TextUtils.isEmpty(vciTypeStr) ? "0" : vciTypeStr;
                vciType = Integer.parseInt(vciTypeStr);
                isOK = true;
            }
        }

        if (isOK) {
            ApplicationSettings settings;
            settings = ApplicationSettings.getInstance(getContext());
            ApplicationSettings.ApplicationProfile profile;
            profile = settings.getApplicationProfile(true);

            Boolean dieselHybrid = profile.getUserProfile().getDieselHybrid();

            // A null diesel-hybrid setting counts as false. Full smart entry opens when it is true
            // or the first Configurations check holds, a one-time mode opens when isSmartEnter
            // holds, and otherwise smart entry stays closed. An open failure is only logged and
            // does not change the result.
            if ((null != dieselHybrid && dieselHybrid) || Configurations.getInstance().isKT800DLITE()) {
                if (MyExport.shareOpenSmartEnter()) {
                    Log.i("--->tty", "Opening intelligent access succeeded!!!!!!!!!!");
                } else {
                    Log.e("--->tty", "Failed to enable intelligent access!!!!!!!!!!");
                }
            } else {
                if (Configurations.getInstance().isSmartEnter()) {
                    if (MyExport.shareSmartEnterOnce()) {
                        Log.i("--->tty", "Opening intelligent access succeeded!!!!!!!!!!");
                    } else {
                        Log.e("--->tty", "Failed to enable intelligent access!!!!!!!!!!");
                    }
                } else {
                    //关闭智能进入.
                    MyExport.shareCloseSmartEnter();
                    Log.e("--->tty", "Turn off intelligent entry。。。。。。。");
                }
            }

        }
        return isOK;
    }
}
