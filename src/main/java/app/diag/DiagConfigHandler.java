/*
 * Periodically syncs cloud-side package settings into a shared hidden list and the app core,
 * alternating between two message codes on the machine's handler. Code 1 fetches the device's UI
 * info and code 0 fetches configuration operations, and onStart begins with code 1 after 200 ms. A
 * successful code 1 sets uiInfoLoaded and schedules code 0. A successful code 0 schedules code 1
 * only while uiInfoLoaded is false, so once both succeed in that order no further sync is
 * scheduled. Failures retry the same code after 10 s.
 */
package app.diag;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.appcore.AppCore;
import com.draronex.dcloud.DeviceInfoService;
import com.draronex.dcloud.DiagConfigService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.GetUIInfoParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.settings.AppState;

import java.util.ArrayList;
import java.util.List;

public final class DiagConfigHandler extends HandlerMachine {
    /**
     * 已加载UI树信息标志
     */
    public boolean uiInfoLoaded;

    /**
     * Soft codes from both cloud calls are appended here; this class never removes them.
     */
    public ArrayList hiddenSoftCodes;
    public AppState settings;
    public AppCore appCore;

    @Override
    public final void onStart() {
        // A failure in the base class start is logged, and the first sync is still scheduled.
        try {
            super.onStart();
        }catch (Exception e){
            e.printStackTrace();
        }
        sendDelayed(1, 200);
    }

    @Override
    public final void handleMessage(final Message message) {
        switch (message.what) {
            case 0:
                this.syncDiagConfig(0);
                return;
            case 1:
                this.syncDiagConfig(1);
                return;
            default:
                return;
        }
    }

    /**
     * settings, hiddenSoftCodes and appCore must be set before the first message arrives, since
     * each is dereferenced without a check.
     */
    public final void syncDiagConfig(int mode) {
        AppState state = settings;
        if (state.loginResult == null) {
            // Both modes wait for a login result, retrying the same mode every 3 s until one
            // appears.
            this.sendDelayed(mode, 3000);
            return;
        }
        ArrayList hidden = hiddenSoftCodes;
        AppCore core = appCore;

        if (mode == 0) {
            CallServiceParameter c = new CallServiceParameter();
            c.SessionID = state.loginResult.SessionID;
            c.Content = "sn=" + state.productInfo.getUserProfile().getSerialNo();
            c.CultureInfo = state.productInfo.getUserProfile().getCulture();
            //获取云端保存的最新数据：隐藏列表
            DiagConfigService service = new DiagConfigService(state.productInfo.getModelProfile().getCloudPadServiceUri());
            OperatingResult result = service.getConfigOper(c);
            // A null result and a non-zero ErrorCode both count as failure and lead to the 10 s
            // retry.
            if (result != null && result.ErrorCode == 0) {
                List<DiagConfigModel> list = (List<DiagConfigModel>) ((StateResult) result.Result).data;
                Log.d("DiagConfig", "get configuration succeed");
                if (list != null && list.size() > 0) {
                    for (DiagConfigModel item : list) {
                        hidden.add(item.soft_code);
                        Log.d("DiagConfig", ">>>>>>>>>>>>>>>>>" + item.soft_code + ",oper_type>" + item.oper_type);
                        // "delete" uninstalls the package and tells the uninstall listener; "hide"
                        // only schedules a reload; any other type only adds the code to the hidden
                        // list.
                        if (item.oper_type.equals("delete")) {
                            core.packageManager.uninstall(item.soft_code);
                            core.uninstallListener.onUninstalled(item.soft_code);
                        } else if (item.oper_type.equals("hide")) {
                            core.packageLoader.scheduleReload(item.soft_code);
                        }
                    }
                    list.clear();
                }
                // After a successful config pass, the UI info is fetched again only if it has not
                // loaded yet; otherwise nothing more is scheduled.
                if (!uiInfoLoaded) {
                    sendDelayed(1, 1000);
                }
            } else {
                sendDelayed(0, 10000);
            }
        } else {
            GetUIInfoParameter p = new GetUIInfoParameter();
            p.ProductSN = DeviceCompat.getSerialNo(AppContextProvider.getContext());
            p.Timestamp = System.currentTimeMillis();
            Log.d("DiagConfig", ">>>>>>>>hidePkgID>>>>>>>>> UIservice.getUIControlInfo");
            DeviceInfoService service = new DeviceInfoService(state.productInfo.getModelProfile().getCloudUpgradeServiceUri());
            OperatingResult result = service.getDeviceInfo(p);
            if(result != null && result.ErrorCode == 0) {
                List<String> codes = ((UIResult)result.Result).menuInfo.softwareUndisplayList;
                Log.d("DiagConfig", "get getUIControlInfo succeed");
                // Every listed code is scheduled for reload, including codes already in the hidden
                // list; duplicates only skip the list add.
                if (codes.size() > 0) {
                    for (String s : codes) {
                        // 云端隐藏：如果本地列表没有，则添加到列表
                        if (!hidden.contains(s)) {
                            hidden.add(s);
                            Log.d("DiagConfig", ">>>>>>>>>>>>>>删除隐藏:" + s);
                        }
                        core.packageLoader.scheduleReload(s);
                    }
                }
                //正常结束UI树加载，修改标志
                uiInfoLoaded = true;
                // 延时再次同步
                this.sendDelayed(0, 1000);
            }else{
                // 延时再次同步
                this.sendDelayed(1, 10000);
            }
        }
    }

    /**
     * Sends an empty message after a delay, if the handler exists.
     *
     * @param what message code
     * @param delayMillis delay in milliseconds
     */
    public final void sendDelayed(final int what, final int delayMillis) {
        // With no handler the message is dropped silently, which ends the retry chain.
        final Handler handler = this.getHandlerOrNull();
        if(handler == null) {
            return;
        }
        handler.sendEmptyMessageDelayed(what, delayMillis);
    }
}
