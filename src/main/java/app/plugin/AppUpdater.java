/*
 * Checks the cloud for a newer build of the running application and fetches the product manual
 * link. checkNewVersion passes a request through several gates: activation, the busy flag, a ready
 * handler and a three-minute spacing. It then raises busy and posts message 0 to an UpdateHandler
 * on a private HandlerThread. That handler calls fetchUpdateInfo, re-posts itself every two hours
 * and clears busy. onStart must run before any check can be queued, because it builds the thread
 * and handler; onStop removes pending checks and quits the thread.
 */
package app.plugin;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.GetLatestProductPdfParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ProductManualResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.settings.AppState;
import com.draronex.settings.StateTracker;

import service.BaseDatabaseService;
import app.log.AppLog;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppUpdater extends BaseDatabaseService implements UpdateListener {

    /**
     * Supplies network availability, the product profile and the culture to fetchUpdateInfo and
     * fetchProductManualUrl; it must be assigned before either runs, as it is dereferenced without
     * a null check.
     */
    public AppState settings;

    // work handler
    public UpdateHandler workHandler;

    // update info
    public CheckAppVersionServiceResult.AppUpdateInfo updateInfo;

    // last check time
    public long lastCheckTime;

    // work thread
    public HandlerThread workerThread;

    // is busy
    public AtomicBoolean busy = new AtomicBoolean(false);

    // application config

    public StateTracker config;

    // ctor
    public AppUpdater(int i) {
        // The integer goes straight to BaseDatabaseService; this class gives it no meaning of its
        // own.
        super(i);
    }

    /**
     * Builds the worker thread and its handler before anything can be queued, then runs one check
     * at once if config reports the network as available; config must already be assigned or this
     * throws.
     */
    @Override
    public final void onStart() {
        // create worker thread
        this.workerThread = new HandlerThread("AppUpdater$1");
        // => start thread
        this.workerThread.start();
        // => create & bind work handler
        this.workHandler = new UpdateHandler(this, this.workerThread.getLooper());
        // check once on start
        if (this.config.state.networkAvailable)
            this.checkNewVersion();
    }

    /**
     * 對外開放的檢測應用新版本
     */
    public synchronized final void checkNewVersion() {
        // When the running flag is false, start is invoked before any of the gates below are
        // evaluated.
        if (!this.running.get())
            this.start();


        // Activation is checked here, before queuing, and again by UpdateHandler when the message
        // actually runs.
        if (!DeviceCompat.isActivated(AppContextProvider.getContext())) {
            AppLog.warning("%s check new version skip.(Device is not activated)", "AppUpdater");
            return;
        }

        // Busy stays set from the moment a check is queued until UpdateHandler finishes
        // fetchUpdateInfo, so a second call in that window is dropped; the null checks allow for
        // the flag object being absent.
        if (this.busy != null && this.busy.get()) {
            AppLog.warning("%s check new version skip.(Updater is busy)", "AppUpdater");
            return;
        }

        // The handler is null until onStart has run.
        if (this.workHandler == null) {
            AppLog.warning("%s check new version skip.(Work handler empty)", "AppUpdater");
            return;
        }

        // UpdateHandler stamps lastCheckTime when a check begins, and it starts at 0, so the first
        // call always passes. Example: a check started 100 seconds ago gives interval 100000 ms,
        // below 180000, and logs "Interval => 100s".
        long interval = System.currentTimeMillis() - this.lastCheckTime;
        if (interval < 3 * 60 * 1000) {
            AppLog.warning("%s check new version skip.(Interval => %ds)", "AppUpdater", interval / 1000);
            return;
        }
        // Busy is raised before posting so that another caller, synchronized on this object, sees
        // it. Removing pending message 0 also drops the delayed two-hour recheck, leaving one
        // queued check instead of two.
        if (this.busy == null)
            this.busy = new AtomicBoolean(true);
        else
            this.busy.set(true);
        // remove first
        this.workHandler.removeMessages(0);
        // send check new version message
        this.workHandler.sendMessage(Message.obtain(this.workHandler, 0));
    }

    /**
     * 請求API 查詢最新版本
     */
    public final CheckAppVersionServiceResult.AppUpdateInfo fetchUpdateInfo() {
        // The returned object doubles as an error report. Without network it carries 20001 with
        // the connection-lost text. With network but no activation, or after any rejected
        // response, it is overwritten with 20003. On smart-bt or anyscan devices it comes back
        // with no error fields set and updateInfo untouched. Only a response whose package name
        // matches this app's is stored and returned.
        CheckAppVersionServiceResult.AppUpdateInfo info = new CheckAppVersionServiceResult.AppUpdateInfo();
        // only when the device is neither a smart-bt nor an anyscan device
        if (!AppUtils.isSmartBt() && !AppUtils.isAnyscanDevice()) {
            info.errorCode = 20001;
            info.errorText = "ERR_CODE_CONNECTION_LOST";
            // check network
            AppState settings = this.settings;
            if (settings.networkAvailable) {

                // check activation
                if (!DeviceCompat.isActivated(AppContextProvider.getContext())) {
                    AppLog.warning("%s get new version skip.(Device is not activated)", "AppUpdater");
                } else {

                    // Both the service endpoint and the request culture come from the product
                    // profile held in settings.
                    NetPadCloudAuthService service = new NetPadCloudAuthService(this.settings.productInfo.getModelProfile().getCloudPadServiceUri());
                    OperatingResult<CheckAppVersionServiceResult> result = service.checkVersion(new CheckAppVersionServiceParameter(settings.productInfo.getUserProfile().getCulture()));
                    // check result
                    if (result == null) {
                        // error
                        AppLog.error("%s get new version fail.(Result is empty)", "AppUpdater");
                    } else if (!result.isSuccess()) {
                        // error
                        AppLog.error("%s get new version fail.(Code is %d)", "AppUpdater", result.ErrorCode);
                    } else if (result.Result == null) {
                        // error
                        AppLog.error("%s get new version fail.(Data is empty)", "AppUpdater");
                    } else if (!TextUtils.equals(result.Result.PackageName, AppContextProvider.getContext().getPackageName())) {
                        // error
                        AppLog.error("%s get new version fail.(PackageName is invalid)", "AppUpdater");
                    } else {
                        // success
                        AppLog.info("%s get new version success.(%s|%s)", "AppUpdater", String.valueOf(result.Result.NewVersion), String.valueOf(result.Result.NeedUpgrade));
                        // Keeps the last good info on the updater; the caller receives the same
                        // object.
                        this.updateInfo = result.Result.getUpdateInfo();
                        return this.updateInfo;
                    }
                }
                // error code
                info.errorCode = 20003;
                info.errorText = "ERR_CODE_NO_NEED_UPDATE";
            }
            // Any failed path on a non-smart-bt, non-anyscan device clears the previously stored
            // info.
            this.updateInfo = null;
        }
        return info;
    }

    /**
     * Returns the manual download URL, or null when the model profile does not flag PDF support (a
     * null flag counts as no) or the cloud gives no result. Example: model "Ab 12" gives code
     * "AB12_UM", but any serial starting with "XQD01" forces "XQD01_UM".
     */
    public final String fetchProductManualUrl() {
        AppState settings = this.settings;
        if (settings.productInfo.getModelProfile().getSupportPDFFile() != null && settings.productInfo.getModelProfile().getSupportPDFFile()) {
            Context context = this.config.context;
            String culture = settings.productInfo.getUserProfile().getCulture();
            GetLatestProductPdfParameter parameter = new GetLatestProductPdfParameter();
            parameter.ProductSN = DeviceCompat.getSerialNo(context);
            parameter.Code = DeviceCompat.getModel(context).toUpperCase().replaceAll(" ", "") + "_UM";
            if (DeviceCompat.getSerialNo(context).startsWith("XQD01")) {
                parameter.Code = "XQD01_UM";
            }
            parameter.Timestamp = System.currentTimeMillis();
            parameter.LanguageCode = culture;
            OperatingResult result = new NetPadCloudUpgradeService(settings.productInfo.getModelProfile().getCloudUpgradeServiceUri()).getLatestProductPdf(parameter);
            if (result != null && result.Result != null) {
                // The URL is written under a per-language key and under the generic key, so the
                // last fetched language also serves as the default. Locale.ENGLISH keeps the key's
                // upper-casing independent of the device locale; for example, culture "en" writes
                // "LXH_VIR_PDF_FILE_EN".
                SettingsDispatcher.getInstance().prefsName = "DRARONEX";
                SettingsDispatcher store = SettingsDispatcher.instance;
                String key = "LXH_VIR_PDF_FILE_" + parameter.LanguageCode.toUpperCase(Locale.ENGLISH);
                store.putValue(((ProductManualResult) result.Result).downloadUrl, key);
                store.putValue(((ProductManualResult) result.Result).downloadUrl, "LXH_VIR_PDF_FILE");
                return ((ProductManualResult) result.Result).downloadUrl;
            }
        }
        return null;
    }

    /**
     * Any result, whatever its content, triggers checkNewVersion, which then applies its own
     * gates.
     */
    @Override
    public final void onResult(OperatingResult result) {
        this.checkNewVersion();
    }

    /**
     * Every step is null-guarded, so stopping before onStart is harmless; removing message 0 also
     * cancels the pending two-hour recheck.
     */
    @Override
    public final void onStop() {
        if (this.workHandler != null)
            this.workHandler.removeMessages(0);
        if (this.workerThread != null)
            this.workerThread.quit();
        if (this.busy != null)
            this.busy.set(false);
    }
}
