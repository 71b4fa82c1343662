/*
 * Fetches the list of diagnostic software updates for the logged-in device and hands it to
 * listeners, reusing a recent list when it can. A login result arriving through onResult triggers
 * requestUpdate. requestUpdate raises busy and posts message 0 (fetch from the cloud) or message 1
 * (replay lastResult) to an UpdateListHandler on a private HandlerThread. That handler stores
 * lastResult, notifies listeners, clears busy and stops this service, so busy keeps requests from
 * overlapping.
 */
package app.plugin;

import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;
import com.draronex.settings.AppState;

import service.BaseDatabaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// updater
public final class DiagnosticUpdater extends BaseDatabaseService implements UpdateListener {

    public AppState settings;
    public LoginServiceResult loginResult;

    public boolean firstRun;

    /**
     * Stamped by isCacheStale when it decides to refetch, not when the fetch completes.
     */
    public long lastFetchTime;


    // handler
    public UpdateListHandler handler;

    // request json
    public String requestJson;

    // last result
    public OperatingResult<List<UpdateSoftWithSecurity>> lastResult;

    /**
     * The culture the cached list belongs to; isCacheStale compares it with the profile's current
     * culture.
     */
    public String culture;
    // work thread
    public HandlerThread workerThread;
    public ArrayList listeners = new ArrayList();
    /**
     * Holds the strategy parsed by UpdateListHandler from the latest update-list response.
     */
    public Strategy strategy;

    // is busy
    public AtomicBoolean busy = new AtomicBoolean(false);

    // ctor
    public DiagnosticUpdater(int i) {
        super(i);
    }

    @Override
    public final void onStart() {
        // firstRun makes requestUpdate fetch from the cloud without consulting isCacheStale.
        this.firstRun = true;
        // create worker thread
        this.workerThread = new HandlerThread("DiagnosticUpdater$1");
        // => start thread
        this.workerThread.start();
        // => create & bind work handler
        this.handler = new UpdateListHandler(this, this.workerThread.getLooper(), this);
    }

    // stop
    @Override
    public final void onStop() {
        // Assumes onStart ran, since workerThread is dereferenced without a null check.
        this.workerThread.quit();
        this.busy.set(false);
    }

    // when `does` the data need to update
    public final boolean isCacheStale() {
        // get preference
        AppState settings = this.settings;
        // The answer starts as stale. The cache is reused only when the profile's stored
        // pre-culture equals the current culture and the cached result is a non-empty success list
        // under 300000 ms (five minutes) old for the same culture. Example: a good list fetched
        // four minutes ago in the same culture returns false, so requestUpdate replays it.
        boolean abandonedByCache = true;

        String culture = settings.productInfo.getUserProfile().getCulture();
        long currentMillis = System.currentTimeMillis();
        // check
        OperatingResult<List<UpdateSoftWithSecurity>> last = this.lastResult;
        boolean cacheInvalid = last == null || last.ErrorCode != 0 || last.Result == null || last.Result.size() == 0 || currentMillis - this.lastFetchTime > 300000 || TextUtils.isEmpty(this.culture) || !this.culture.equals(culture);
        // check culture
        String cultureInCache = settings.productInfo.getUserProfile().getPreCulture();
        if (TextUtils.isEmpty(cultureInCache)) {
            cacheInvalid = true;
        }
        if (TextUtils.equals(cultureInCache, culture)) {
            abandonedByCache = cacheInvalid;
        }
        // should query from api or cache
        if (abandonedByCache) {
            // A stale verdict has side effects: the time is stamped, the culture is recorded, and
            // the old list is emptied and dropped, so this method is not read-only.
            this.lastFetchTime = currentMillis;
            if (TextUtils.isEmpty(this.culture)) {
                this.culture = culture;
            } else if (!this.culture.equals(culture)) {
                // backup
                this.culture = culture;
            }
            if (this.lastResult != null && this.lastResult.Result != null) {
                this.lastResult.Result.clear();
                this.lastResult.Result = null;
                this.lastResult = null;
            }
        }
        return abandonedByCache;
    }

    /**
     * 对外开放的请求软件版本列表
     */
    public synchronized final void requestUpdate() {
        // Requests are dropped while one is in flight or before any login result has arrived.
        if (this.busy.get() || this.loginResult == null)
            return;
        if (!this.running.get())
            this.start();
        // isCacheStale is consulted only after the first run, and a stale verdict resets the cache
        // as it reports.
        this.busy.set(true);
        // check update interval.
        if (this.firstRun)
            this.handler.sendMessage(Message.obtain(this.handler, 0));
        else if (this.isCacheStale())
            this.handler.sendMessage(Message.obtain(this.handler, 0));
        else
            this.handler.sendMessage(Message.obtain(this.handler, 1));

    }

    @Override
    public final void onResult(OperatingResult result) {
        // The result must carry a LoginServiceResult; only a non-null one starts a request.
        this.loginResult = (LoginServiceResult) result.Result;
        if (this.loginResult != null) {
            this.requestUpdate();
        }
    }
}
