/*
 * Carries out DiagnosticUpdater's requests on its worker thread. Message 0 fetches the update list
 * from the cloud, then decodes it, filters it, caches the package codes and stores it as
 * lastResult. Message 1 replays the stored lastResult. Both then notify every listener, guarding
 * each so a throwing one does not skip the rest, and clear busy and stop the updater under its
 * lock. owner and updater are the same DiagnosticUpdater when built by onStart.
 */
package app.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.AppCoreListener;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ServiceRemotePackageInfo;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.FileCache2;
import com.draronex.diagnostic.framework.SharedPrefsCache;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;
import com.draronex.settings.AppState;
import com.draronex.settings.ClientConfigManager;
import com.draronex.settings.SettingsStore;

import android.util.Base64;
import common.UpdatePolicy;
import support.UpdateListHelper;
import utils.PayloadUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class UpdateListHandler extends Handler {


    public final DiagnosticUpdater owner;
    public final DiagnosticUpdater updater;
    /**
     * Created and initialised on the first fetch, then reused.
     */
    public UpdateListHelper helper;

    public UpdateListHandler(DiagnosticUpdater owner, Looper looper, DiagnosticUpdater updater) {
        super(looper);
        this.owner = owner;
        this.updater = updater;
    }

    // when message received
    @Override
    public final void handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case 0: {
                // result stays null when no login is present, and that null is what gets stored
                // and passed to listeners.
                OperatingResult<List<UpdateSoftWithSecurity>> result = null;
                LoginServiceResult param = this.updater.loginResult;
                // update culture
                AppState settings = this.updater.settings;
                // check for update
                NetPadCloudUpgradeService service = new NetPadCloudUpgradeService(settings.productInfo.getModelProfile().getCloudUpgradeServiceUri());
                // init
                if (this.helper == null) {
                    this.helper = new UpdateListHelper();
                    this.helper.init();
                }
                // build request parameter
                GetUpdateListParameter parameter = new GetUpdateListParameter();
                parameter.CultureInfo = settings.productInfo.getUserProfile().getCulture();
                // get adjust culture
                String adjust_culture = SharedPrefsCache.getInstance("CCCulture").prefs.getString(parameter.CultureInfo, null);
                if (TextUtils.isEmpty(adjust_culture)) {
                    result = new OperatingResult<>(20010);
                } else if (param != null) {
                    Log.d("DiagnosticUpdater", ">>>>>>>>>>>>>>>>UpdateList Parameter");
                    // The mapped culture becomes the language code while CultureInfo keeps the
                    // profile culture; serial number and session come from the login result.
                    parameter.LanguageCode = adjust_culture;
                    parameter.NumPerCode = 1;
                    parameter.ProductSN = param.SerialNo;
                    parameter.Server = "EN";
                    parameter.Ticket = param.SessionID;
                    parameter.AppPartialCode = 1;
                    parameter.AppPartialFlag = 1;
                    parameter.AllowPreOutOfDate = UpdatePolicy.allowPreOutOfDate();
                    Log.d("DiagnosticUpdater", ">>>>>>>>>>>>>>>>UpdateList Parameter0");
                    // set request json
                    this.owner.requestJson = parameter.toString();
                    Log.d("DiagnosticUpdater", ">>>>>>>>>>>>>>>>UpdateList Parameter2");
                    // send http request
                    OperatingResult<String> result2 = service.getUpdateList(this.owner.requestJson);

                    // update culture
                    if (parameter.CultureInfo.equals(settings.productInfo.getUserProfile().getCulture())) {
                        // Reached only when the profile culture still equals the one sent; if it
                        // changed during the request, the result becomes 20010 instead, and a null
                        // response becomes 20011.
                        if (result2 == null) {
                            result = new OperatingResult(20011);
                        } else {

                            // Recording the pre-culture and saving settings is what lets
                            // isCacheStale reuse this list later.
                            if (!TextUtils.isEmpty(parameter.CultureInfo)) {
                                settings.productInfo.getUserProfile().setPreCulture(parameter.CultureInfo);
                                SettingsStore.save();
                            }

                            // handle result
                            result = new OperatingResult<>();
                            // The error code is copied even when it signals failure; the list is
                            // filled only from a non-empty payload.
                            result.ErrorCode = result2.ErrorCode;
                            String scope = result2.Result;

                            // populate result
                            if (!TextUtils.isEmpty(scope)) {
                                ServiceRemotePackageInfo updateInfo = null;
                                Strategy strategy = null;
                                try {
                                    // decode the response payload (Base64)
                                    byte[] data = scope.getBytes(StandardCharsets.UTF_8);
                                    // The payload is Base64 text, decoded to bytes, turned into
                                    // JSON text by PayloadUtils.decodeText, then parsed as
                                    // ServiceRemotePackageInfo.
                                    if (data.length != 0) {
                                        data = Base64.decode(data, Base64.DEFAULT);
                                    }
                                    updateInfo = JSON.parseObject(PayloadUtils.decodeText(data), ServiceRemotePackageInfo.class);
                                    // The strategy is published to the updater as soon as parsing
                                    // succeeds.
                                    result.Result = updateInfo.PSUpdateSoftWithSecurityList;
                                    strategy = updateInfo.StrategyInfo;
                                    this.updater.strategy = strategy;
                                } catch (IOException e) {
                                    // After an IOException the list and strategy stay unset, so
                                    // the result carries only the copied error code.
                                    e.printStackTrace();
                                }

                            }
                        }
                    } else result = new OperatingResult<>(20010);
                }
                //  populate additional config to request result
                if (result != null && result.isSuccess() && result.Result != null && result.Result.size() != 0) {
                    // Post-processing runs only for a successful, non-empty list.
                    String language = settings.productInfo.getUserProfile().getCulture();
                    if (result.isSuccess() && result.Result != null && result.Result.size() != 0) {
                        // Local package config for the current language can withdraw entries: a
                        // CodeNo mapped to "delete" or "expire" is removed. Example: config {X1:
                        // delete} drops the item whose CodeNo is X1 and keeps the rest.
                        Map<String, String> list = ClientConfigManager.getLocalPkgConfig(language);
                        if (!CollectionUtils.isEmptyMap(list)) {
                            Iterator<UpdateSoftWithSecurity> iterator = result.Result.iterator();
                            while (iterator.hasNext()) {
                                UpdateSoftWithSecurity security = iterator.next();
                                if (security == null) {
                                    continue;
                                }
                                String pack = list.get(security.CodeNo);
                                if (!TextUtils.isEmpty(pack)) {
                                    if ((TextUtils.equals(pack, "delete")) || TextUtils.equals(pack, "expire")) {
                                        // Removing through the iterator allows deletion during
                                        // iteration.
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                    }

                    // cache the remote package codes
                    StringBuilder sb = new StringBuilder();
                    // Codes left after filtering are joined as "A, B, ", with a trailing
                    // separator.
                    Iterator<UpdateSoftWithSecurity> iterator = result.Result.iterator();
                    while (iterator.hasNext()) {
                        UpdateSoftWithSecurity item = iterator.next();
                        if (item != null) {
                            sb.append(item.CodeNo + ", ");
                        }
                    }
                    // append
                    FileCache2 cache = FileCache2.getInstance(AppContextProvider.getContext(), "ACache");
                    // Overwrites the "RemotePackageCodeCache" entry of the "ACache" file cache on
                    // each successful fetch.
                    cache.writeText("RemotePackageCodeCache", sb.toString());
                }

                // cache result
                this.updater.lastResult = result;
                // notify listeners
                ArrayList<AppCoreListener> list = this.updater.listeners;
                // Listeners may receive null or a failure code; each listener's exception is
                // caught and printed so the loop continues.
                for (AppCoreListener listener : list) {
                    try {
                        listener.onResult(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // finished
                synchronized (this.updater) {
                    // Locking the updater matches the synchronized requestUpdate, so a new request
                    // sees busy and running change together.
                    this.updater.busy.set(false);
                    this.updater.stop();
                }
                break;
            }
            case 1: {
                // notify last result.
                OperatingResult<List<UpdateSoftWithSecurity>> last = this.updater.lastResult;
                ArrayList<AppCoreListener> list = this.updater.listeners;
                for (AppCoreListener listener : list) {
                    try {
                        listener.onResult(last);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // finished
                synchronized (this.updater) {
                    this.updater.busy.set(false);
                    this.updater.stop();
                }
                break;
            }
            default:
                // Other message codes go to Handler's default handling.
                super.handleMessage(msg);
                break;
        }
    }
}
