/*
 * Fetches BPIC diagnosis source binding data from a cloud service once a login result exists,
 * stores the raw reply in a local JSON file, and answers valueId lookups from that file.
 * handleMessage runs the fetch on WHAT_POST_DELAY messages. While there is no login it re-posts
 * the message every 5 seconds, but only after a failed call has set retryPending. hasValueId loads
 * the file into cachedJson the first time it finds it empty and then scans its "data" array.
 */
package com.draronex.appcore.bpic;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.AppCore;
import com.draronex.dcloud.INetServiceCatcher;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.NetServiceResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.settings.AppState;

import app.diagnosis.storage.ProfilePaths;
import app.files.FileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从云端获取 BPIC 诊断源绑定数据并缓存到本地 JSON 文件
 */
public final class BpicManager extends HandlerMachine {

    //post delay
    private static final int WHAT_POST_DELAY = 0;
    /**
     * Set to true by the service error callback; while it is true, the message keeps rescheduling
     * itself until a login result appears.
     */
    public boolean retryPending;
    public AppCore appContext;
    public AppState settings;
    public String cachedJson;//缓存

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == WHAT_POST_DELAY) {
            // With no login there is no session to send, so the call is skipped; the message loops
            // only if an earlier call failed.
            if (settings.loginResult == null) {
                if (retryPending) {
                    // Restarts the machine when it is not running so the delayed message below has
                    // a handler to run on.
                    if (!running.get()) {
                        start();
                    }
                    Handler v_host = getHandlerOrNull();
                    v_host.sendMessageDelayed(v_host.obtainMessage(WHAT_POST_DELAY),
                            5000);
                }
                return;
            }

            NetPadCloudAuthService v_cloud = new NetPadCloudAuthService(
                    appContext.settings.state.productInfo.getModelProfile().getCloudPadServiceUri());
            // The session id comes from the package updater's result, cast to LoginServiceResult,
            // while settings.loginResult only decides whether the call happens.
            String v_id = ((LoginServiceResult) appContext.packageUpdater.result.Result).SessionID;
            CallServiceParameter v_para = new CallServiceParameter();
            v_para.ServiceName = "draronex.net.wx_diesel";
            v_para.Invoke = "/commonDiagsourcebind/diagsource";
            v_para.Content = "type=BPIC";
            v_para.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
            v_para.SessionID = v_id;
            v_para.CultureInfo = appContext.settings.state.productInfo.getUserProfile().getCulture();

            // Posts "type=BPIC" as a form body to the bind endpoint; the error callback marks
            // retryPending, and the Result string is written to the file as returned.
            String v_json = v_cloud.callServiceWithRef(v_para,
                    new INetServiceCatcher() {
                        @Override
                        public boolean onCancel() {
                            //不用取消.
                            return true;
                        }

                        @Override
                        public boolean onSuccess(NetServiceResult response) {
                            return false;
                        }

                        @Override
                        public boolean onError(Throwable throwable) {
                            retryPending = true;
                            return true;
                        }
                    }).Result;
            // This is the file hasValueId reads; cachedJson is not refreshed here, so a lookup
            // that already cached older text keeps using it.
            String v_file = ProfilePaths.surfaceJsonFile(AppContextProvider.getContext());
            FileUtils.writeString(v_file, v_json, "", false);
            Log.i(className, "doInit+FileUtils: " + FileUtils.writeString(v_file, v_json, "", false));
        }
    }

    /**
     * 判断当前的数据中是否有包含某个valueID，包含某个取值
     *
     * @param filter 要查找的valueId
     * @return 找到时返回true
     */
    public final boolean hasValueId(String filter) {
        // The file is read only when the cache is null or empty, so a missing or empty file is
        // read again on every call.
        if (TextUtils.isEmpty(cachedJson)) {
            cachedJson = FileUtils.readText(new File(ProfilePaths.surfaceJsonFile(AppContextProvider.getContext())), "");
        }
        if (TextUtils.isEmpty(cachedJson)) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(cachedJson);
            // Expects {"code":0,"data":[{"valueId":...}]}; for example, data [{"valueId":"A1"}]
            // with filter "A1" returns true. Any other code returns false, and a missing key or
            // malformed text throws JSONException, which is caught and also yields false.
            if (object.getInt("code") == 0) {
                JSONArray data = object.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    String valueId = obj.getString("valueId");
                    if (valueId.equals(filter)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
