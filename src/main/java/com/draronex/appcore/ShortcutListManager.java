/*
 * Holds the car link shortcut list. It starts from JSON bundled in the app resources and may later
 * be replaced by a list fetched from the cloud upgrade service on a background thread. getInstance
 * creates the single instance on first use. Call init after login so the session ID and server
 * code are available for the request.
 */
package com.draronex.appcore;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudUpgradeWebServiceParameter;
import com.draronex.dcloud.models.ShortcutListModel;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.settings.ApplicationEnvironment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置链接车对照关系管理器
 *
 */
@Deprecated
public class ShortcutListManager {
    private static final String TAG = "ShortcutListManager";
    /**
     * Volatile so that readers on other threads see the list swapped in by the init thread.
     */
    private volatile List<ShortcutListModel> mListShortcut = null;
    private OperatingResult<List<ShortcutListModel>> result = null;
    private static ShortcutListManager helper = null;

    private ShortcutListManager(){
        String source = AppContextProvider.getContext().getResources().getString(R.string.links);

        // The TypeReference keeps the generic element type, so fastjson builds ShortcutListModel
        // items rather than plain maps.
        Type type = new TypeReference<OperatingResult<List<ShortcutListModel>>>(){}.getType();
        result = JSON.parseObject(source,type);
        mListShortcut = result.Result;
    }

    public static ShortcutListManager getInstance(){
        if (helper == null)
            helper = new ShortcutListManager();
        return helper;
    }

    /**
     * 连接车对照表管理器初始化
     * @param environment 设备信息
     * @param remoteSession 远程服务器信息
     */
    public void init(final ApplicationEnvironment environment,final LoginServiceResult remoteSession){

        // Runs the request off the calling thread. init returns at once, and getShortcutList keeps
        // giving the bundled list until the fetch succeeds.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                NetPadCloudUpgradeService service =
                        new NetPadCloudUpgradeService(
                                environment.getSettings().getModelProfile().getCloudUpgradeServiceUri());
                PadCloudUpgradeWebServiceParameter p = new PadCloudUpgradeWebServiceParameter();
                p.CultureInfo = environment.getSettings().getUserProfile().getCulture();
                p.Ticket = remoteSession.SessionID;
                p.Server = remoteSession.ServerCode;
                OperatingResult result = service.GetShortcutList(p);
                // The list is replaced only when ErrorCode is 0 and the result is a non-empty
                // list; on any other outcome the current list stays.
                if (result!=null && result.ErrorCode==0) {
                    if (result.Result!=null && ((List)result.Result).size()>0){
                        Log.d(TAG, "获取链接车对应关系成功...");
                        mListShortcut = (List<ShortcutListModel>)result.Result;
                    }
                }
            }
        });
        thread.start();
    }

    public void setShortcutList(ArrayList<ShortcutListModel> mList) {
        // Null or empty input is ignored, so the list never becomes empty this way.
        if (mList != null && mList.size() != 0) {
            mListShortcut = mList;
        }
    }

    public List<ShortcutListModel> getShortcutList() {
        // Returns the stored list itself, not a copy.
        return this.mListShortcut;
    }
}
