/*
 * A serial (TTY) VCI channel built on vci.detect.VciChannel. onStart opens the TTY comm through
 * MyExport under the channel name with "|NONE" appended, then calls initVci. initVci powers an
 * integrated VCI, reconnects when needed, reads the box information, records it and sets the
 * smart-enter mode. If the first initVci fails on an integrated VCI, onStart flips powerOn,
 * retries once and stores the working value under "SupportRebootVci". onStop closes the TTY comm
 * and powers the VCI off. vciSerial and vciType are filled in by initVci.
 */
package app.comm.channel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.SettingsStore;
import com.ralmezo.platform.MyExport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

// vci 初始化
public class VciChannel extends vci.detect.VciChannel {

    /**
     * A null value is treated as false by both onStart and initVci.
     */
    public Boolean vciIntegrated;
    /**
     * Has three states: null means unset and initVci treats it as false. The retry in onStart
     * turns null into true.
     */
    public Boolean powerOn;

    public String vciSerial;
    public int vciType;

    /**
     * The constructor ends with type 1, and subclasses may overwrite it after super returns.
     */
    public VciChannel(Context context) {
        this.running = new AtomicBoolean(false);
        this.type = 64;
        this.context = context;
        this.listeners = new ArrayList<>();
        this.lock = new Object();

        type = 1;
    }

    @Override
    public void onStop() {
        MyExport.closeComm(MyExport.COMM_TYPE_TTY);
        DeviceCompat.powerOffVci(context);
    }

    @Override
    public void onStart() throws Exception {
        // A name such as "ttyS1" becomes "ttyS1|NONE", and a name already ending in "NONE" is
        // unchanged. name must be non-null.
        String str = name;
        if (!str.endsWith("NONE")) {
            str = str + "|NONE";
        }
        Log.d("tty", "initComm:" + str);
        // 初始化连接
        if (!MyExport.initConnect(MyExport.COMM_TYPE_TTY, str)) {
            // The comm is closed and the VCI powered off before throwing, so a failed start leaves
            // neither open.
            onStop();
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(MyExport.COMM_TYPE_TTY);
        Log.d("DRARONEX debug", ">>>>>>>>The serial port is initialized.");
        //测试是否需要重启才能进去
        if (!initVci()) {
            // Only an integrated VCI gets a second attempt. For any other VCI, the first failure
            // stops and throws.
            Boolean bool = this.vciIntegrated;
            boolean bool1 = false;
            if (bool != null && bool) {
                bool1 = true;
            }
            Log.e("DRARONEX debug", ">>>>>>>>VCIIntegrated:" + bool1);
            if (!bool1) {
                onStop();
                throw new Exception("can not initialize vci device.");
            }
            Log.d("DRARONEX debug", ">>>>>>>>Try init vci again, reversal parameter.");
            // The flag flips: null or false becomes true, and true becomes false.
            this.powerOn = this.powerOn == null || !this.powerOn;
            if (!initVci()) {
                onStop();
                throw new Exception("can not initialize vci device.");
            }
            // The flipped value is stored only after the retry succeeds.
            SettingsDispatcher.getInstance().putValue(this.powerOn, "SupportRebootVci");
            Log.e("DRARONEX debug", ">>>>>>>>Initialization succeeded");
            this.notifyStarted();

        } else {
            Log.d("--->tty", "初始化串口成功。。。。。。。");
            // An unset power-on value is not stored: it would be read back as text, not a flag.
            if (this.powerOn != null) {
                SettingsDispatcher.getInstance().putValue(this.powerOn, "SupportRebootVci");
            }
            this.notifyStarted();
        }
    }

    @Override
    public void onReset() {
        MyExport.setComm(MyExport.COMM_TYPE_TTY);
    }

    /**
     * Returns true only when initBox yields a non-empty map. In that case the VCI details are
     * recorded and the smart-enter mode is applied.
     */
    public final boolean initVci() {
        //************************************ 初始化串口连接 **********************************
        MyExport.clearConnectState();
        // Only on a VCI-capable device: power on, wait 100 ms, then pulse RTS. The pulse argument
        // is true only when powerOn is not true and the device mode is 2. For example, powerOn
        // null with mode 2 gives true, and powerOn true gives false.
        if (DeviceCompat.isVciDevice(this.context)) {
            DeviceCompat.powerOnVci(context);
            DataUtils.sleepQuietly(100);
            Log.d("DRARONEX debug", "powerOnIntegratedVCI:" + this.powerOn);
            Boolean bool = this.powerOn;
            boolean bool1 = (bool == null) ? false : bool;
            int j = DeviceCompat.getDeviceMode(context);
            boolean isOTG = j == 2;
            DeviceCompat.pulseWireRts(context, bool1 ? false : isOTG);
        }
        Log.i("DRARONEX debug", "是否忽略固件下载:false");
        // Firmware download is never skipped by this method.
        MyExport.ignoreDownloadVci(false);

        String str;
        Boolean bool = vciIntegrated;
        // An integrated VCI reconnects the TTY after the power cycle. A failed reconnect is not
        // treated as an error here, because initBox decides the result.
        if (bool != null && bool) {
            str = this.name;
            if (!str.endsWith("NONE")) {
                str = str + "|NONE";
            }
            Log.d("tty", "initComm:" + str);
            if (MyExport.initConnect(MyExport.COMM_TYPE_TTY, str)) {
                MyExport.setComm(MyExport.COMM_TYPE_TTY);
            }
        }
        //************************************ 默认关闭智能进入 ************************************
        MyExport.shareCloseSmartEnter();
        //Read VCI SN, VCI Type, VCI Model, Boot version
        HashMap<String, String> box = MyExport.initBox();
        // i is 1 when box information was read and 0 otherwise, and it becomes the return value.
        int i;
        if (!CollectionUtils.isEmptyMap(box)) {
            this.vciSerial = box.get("VciSN");
            Log.d("--->tty", "VciSN: " + this.vciSerial);
            try {
                String vciTypeStr = box.get("VciType");
                // A missing VciType parses as "0" and non-numeric text falls back to 0. The value
                // is read as decimal and later printed as two hex digits, for example "12" is
                // recorded as "0c".
                this.vciType = Integer.parseInt(TextUtils.isEmpty(vciTypeStr) ? "0" : vciTypeStr);
            } catch (NumberFormatException e) {
                this.vciType = 0;
            }
            Log.d("--->tty", "VciType: " + this.vciType);
            String vciModel = box.get("VciModel");
            Log.d("--->tty", "VciModel: " + vciModel);
            int bootVersion = 0;
            try {
                String bootVersionText = box.get("BootVersion");
                // A missing boot version parses as "0".
                bootVersion = Integer.parseInt(TextUtils.isEmpty(bootVersionText) ? "0" : bootVersionText);
            } catch (NumberFormatException e) {
                // a malformed boot version is reported as 0
            }
            Log.d("--->tty", "BootVersion: " + bootVersion);
            // 获取VCI的版本号
            short vci_version = MyExport.shareGetVciVersion();
            Log.d("--->tty", "VciVersion: " + vci_version);
            // Masking with 0xFFFF turns the signed short into an unsigned value, for example -1 is
            // recorded as 65535.
            DeviceCompat.recordVciInfo(String.format(Locale.ENGLISH, "%02x", vciType), vciModel, vci_version & 0xFFFF, bootVersion);
            i = 1;
        } else {
            i = 0;
        }
        if (i != 0) {
            // The smart-enter step runs only after a successful box read.
            Boolean bool1 = ApplicationProfileStore.getApplicationProfile(
                    SettingsStore.getInstance(context).context, true)
                    .getUserProfile().getDieselHybrid();
            if (bool1 == null || !bool1) {
                Log.e("Configurations", "PackageName:" + AppUtils.getPackageName(AppContextProvider.getContext()));
                // For any package other than the named lite build, and when diesel hybrid is not
                // true, smart enter follows the MyExport.isSmartEnter setting. The method then
                // returns true without running the forced open below.
                if (!AppUtils.getPackageName(AppContextProvider.getContext()).equals("com.ralmezo.KT800DLITE")) {
                    if (MyExport.isSmartEnter()) {
                        if (MyExport.shareSmartEnterOnce()) {
                            Log.i("--->tty", "Opening intelligent access succeeded!!!!!!!!!!");
                        } else {
                            Log.e("--->tty", "Failed to enable intelligent access!!!!!!!!!!");
                        }
                    } else {
                        MyExport.shareCloseSmartEnter();
                        Log.e("--->tty", "Turn off intelligent entry。。。。。。。");
                    }
                    return i != 0;
                }
            }
            // This line is reached when diesel hybrid is true or the package is the named lite
            // build, and smart enter is then always opened. A failure to open is logged but does
            // not change the return value.
            if (MyExport.shareOpenSmartEnter()) {
                Log.i("--->tty", "Opening intelligent access succeeded!!!!!!!!!!");
            } else {
                Log.e("--->tty", "Failed to enable intelligent access!!!!!!!!!!");
            }
        }

        return i != 0;
    }


    /**
     * 初始化VCI设备，用于后台检测
     */
    public boolean detectVci() {
        // On failure the running flag is cleared, the comm is closed and the VCI powered off, and
        // listeners get the exception before false is returned.
        if (!initVci()) {
            clearRunning();
            onStop();
            notifyStopped(new Exception("init vci failed when detection."));
            // 初始化失败，停止后台检测
            return false;
        }
        // 初始化成功
        return true;
    }
}
