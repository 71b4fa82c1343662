/*
 * One Handler subclass runs four kinds of background work, picked by the final kind field set at
 * construction, while owner and target hold the objects each kind reads and updates. Kind 0 reads
 * a stored location, reports it to the cloud service, tells listeners and clears the worker's busy
 * flag. Kind 1 logs in and saves what the login returns, or checks whether an hour has passed
 * since the last successful login. Kind 3 advances a FrameAnimator one frame per message while its
 * weakly held owner is alive. Any other kind runs backup steps that fall through in the order
 * 4096, 4098, 4097, and every backup message ends with a retry-limit cleanup and clearing the
 * writer's busy flag.
 */
package app.plugin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import android.text.TextUtils;
import android.util.Log;



import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.AppCoreListener;
import com.draronex.appcore.backup.diagnosis.event.DiagEventDatabase;
import com.draronex.appcore.backup.diagnosis.event.DiagEventEntry;
import com.draronex.appcore.backup.diagnosis.event.DiagEventUtil;
import com.draronex.appcore.backup.diagnosis.event.EventLog;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportLocationServiceParameter;
import com.draronex.dcloud.parameter.ReportDiagnosticEventParameter;
import com.draronex.diagnostic.framework.AccessTokenMgr;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.Defaults;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.diagnostic.framework.SystemProperties;
import com.draronex.settings.AppState;
import com.draronex.settings.ClientConfigManager;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.StateTracker;
import com.draronex.settings.UserProfile;

import animation.FrameAnimator;
import app.backup.BackupRecord;
import app.backup.BackupWriter;
import app.backup.DiagEventUploader;
import app.backup.DiagnosticDao;
import app.comm.CallbackAdapter;
import service.BaseDatabaseService;
import app.db.DbOpenHelper;
import app.diagnosis.storage.DiagnoseDirs;
import app.diagnosis.storage.DiagnosisPaths;
import app.diagnosis.storage.FileWriteThread;
import app.diagnosis.storage.LocationPaths;
import app.diagnosis.update.IntCodes;
import app.files.FileUtils;
import diag.firmware.FirmwareInfoProvider;
import app.log.AppLog;
import R.StringHelper;
import app.util.DeviceUtils;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * kind selects the branch of handleMessage. 0 reports location, 1 handles login and session
 * checks, 3 drives frame ticks, and any other value runs backup
 * work. owner and target are cast to a different type for each kind, so a handler built for one
 * kind cannot serve another.
 */
public final class TaskHandler extends Handler {
    /**
     * Fixed per instance. The constructor taking BaseDatabaseService objects sets it from its
     * argument, the no-argument constructor sets 3, and the Looper-only constructor sets 4, which
     * reaches the default backup branch.
     */
    public final int kind;
    /**
     * Cast on each message to the type its kind needs: a ServiceWorker for kind 0 (settings,
     * listeners, busy, lastPosition), a SessionManager for kind 1, a WeakReference for kind 3, and
     * a BackupWriter for the backup kinds.
     */
    public Object owner;
    /**
     * Cast per kind as well: a ServiceWorker supplying the session ID for kind 0, a SessionManager
     * holding lastRefreshTime for kind 1, a FrameAnimator for kind 3, and for backup the
     * DiagnosticDao that initBackupSource creates lazily.
     */
    public Object target;


    /**
     * The parameters are typed BaseDatabaseService, but handleMessage casts owner and target to
     * each kind's own type. Objects of any other type throw ClassCastException on the first
     * message handled.
     */
    public TaskHandler(BaseDatabaseService target, Looper looper, BaseDatabaseService owner, int kind) {
        super(looper);
        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }


    /**
     * Handler's no-argument constructor binds to the calling thread's Looper. owner and target
     * stay null, so handleTick only forwards messages until both are assigned.
     */
    public TaskHandler() {
        this.kind = 3;
    }

    /**
     * Does work only while the weak owner's referent is alive and target is non-null, and only for
     * what 1987. Other messages go straight to the base handler.
     */
    private void handleTick(Message message) {
        Reference ownerRef = (WeakReference) this.owner;
        if (ownerRef != null && ownerRef.get() != null) {
            FrameAnimator animator = (FrameAnimator) this.target;
            if (animator != null) {
                // 1987: advance the animation by one frame
                if (message.what == 1987) {
                    try {
                        // Checked before the frame is shown, so a stopped or non-running animator
                        // stops getting ticks.
                        if (!animator.isRunning() || animator.stopped.get()) {
                            return;
                        }
                        FrameAnimator.showFrame(animator, message.arg1);
                        // Checked again after showFrame, so a stop that happens while the frame is
                        // shown keeps the index from advancing and no next tick is scheduled.
                        if (!animator.isRunning() || animator.stopped.get()) {
                            return;
                        }
                        animator.frameIndex.incrementAndGet();
                        // The index wraps at the frame count. With 10 frames, showing index 9
                        // raises the counter to 10, which resets to 0. A one-shot animator then
                        // returns without scheduling, so playback ends after the last frame.
                        if (animator.frameIndex.get() >= animator.frameFiles.length) {
                            animator.frameIndex.set(0);
                            if (animator.oneShot) {
                                return;
                            }
                        }
                        // Normally the next tick waits frameDelay. When the running flag is set,
                        // the flag is cleared and this one tick waits retryCount instead.
                        if (!animator.running) {
                            animator.scheduleNext(animator.frameDelay);
                        } else {
                            animator.running = false;
                            animator.scheduleNext(animator.retryCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        animator.stop();
                    }
                }
            }
        }
        // Every tick ends in Handler.handleMessage, whose base version does nothing.
        super.handleMessage(message);
    }

    /**
     * Creates the DiagnosticDao at most once: only while target is null and the owning writer's
     * settings carry a context. Otherwise target stays null, and callers log the "DB is null" skip
     * or skip the cleanup.
     */
    public void initBackupSource() {
        if (((DiagnosticDao) this.target) != null) {
            return;
        }

        BackupWriter writer = (BackupWriter) this.owner;
        if (writer != null) {
            StateTracker state = writer.settings;
            if (state != null && state.context != null) {
                this.target = new DiagnosticDao(0);
            }
        }
    }

    @Override
    public final void handleMessage(Message message) {
        switch (this.kind) {
            case 0: {
                // Kind 0 acts only on what 0 and passes every other message to the base handler.
                if (message.what != 0) {
                    super.handleMessage(message);
                } else {
                    // Starts true, so listeners also get true when the location file is missing or
                    // empty. Only a failed call or a result that is not OK reports false.
                    boolean reported = true;
                    ServiceWorker worker = (ServiceWorker) this.target;
                    ServiceWorker ownerWorker = (ServiceWorker) this.owner;
                    StateTracker ownerState = (StateTracker) ownerWorker.settings;
                    // The file path comes from the owner's context, while the service URI, culture
                    // and session ID come from the target worker's settings.
                    String locationFile = LocationPaths.internalLocationFile(ownerState.context);
                    if (FileUtils.isPathUsable(locationFile)) {
                        String position = FileUtils.readText(new File(locationFile), "UTF-8");
                        // An empty file is deleted so the next run does not read it again.
                        if (TextUtils.isEmpty(position)) {
                            FileUtils.deleteFile(locationFile);
                        } else {
                            StateTracker state = (StateTracker) worker.settings;
                            NetPadCloudAuthService service = new NetPadCloudAuthService(
                                    state.state.productInfo.getModelProfile().getCloudPadServiceUri());
                            ReportLocationServiceParameter parameter = new ReportLocationServiceParameter();
                            parameter.CultureInfo = state.state.productInfo.getUserProfile().getCulture();
                            parameter.Position = position;
                            parameter.SessionID = worker.loginResult.SessionID;
                            OperatingResult result = service.reportLocation(parameter);
                            // ErrorCode 0 or below counts as no error. The payload must also be a
                            // BooleanServiceResult with IsOK set.
                            if (result != null && result.ErrorCode <= 0) {
                                Object value = result.Result;
                                if (value != null && ((BooleanServiceResult) value).IsOK) {
                                    // lastPosition changes only after a confirmed report, so it
                                    // always holds the last position the service accepted.
                                    ownerWorker.lastPosition = position;
                                } else {
                                    reported = false;
                                }
                            } else {
                                reported = false;
                            }
                        }
                    }
                    // Each listener's exception is swallowed so one failing listener neither stops
                    // the rest nor skips the busy reset below.
                    for (AppCoreListener listener : (ArrayList<AppCoreListener>) ownerWorker.listeners) {
                        try {
                            listener.onLocationReported(reported);
                        } catch (Exception ignored) {
                        }
                    }
                    // Reached on every what-0 path, successful or not, so the worker becomes free
                    // again and finishTask always runs.
                    ownerWorker.busy.set(false);
                    ownerWorker.finishTask();
                }
                return;
            }
            case 1: {
                int what = message.what;
                SessionManager manager = (SessionManager) this.target;
                // what 1 is the periodic session check, what 0 is a login attempt, and anything
                // else goes to the base handler.
                if (what != 0) {
                    if (what != 1) {
                        super.handleMessage(message);
                    } else {
                        // 1000 * 60 * 60L is 3,600,000 ms, one hour. If more than an hour has
                        // passed since the last successful login (set below), onHeartbeat runs.
                        // Otherwise only the next check is scheduled.
                        if (System.currentTimeMillis() - manager.lastRefreshTime > 1000 * 60 * 60L) {
                            manager.onHeartbeat();
                        } else {
                            manager.scheduleHeartbeat();
                        }
                    }
                } else {
                    // Filled by exactly one branch below. No network gives ErrorCode 11, an empty
                    // ClientID gives 13, and otherwise the service result is used, with a null
                    // result replaced by the same code 11.
                    OperatingResult result = new OperatingResult<>();
                    SessionManager sessionOwner = (SessionManager) this.owner;
                    AppState appState = sessionOwner.settings.state;
                    SettingsStore settings = appState.productInfo;
                    NetPadCloudAuthService service = new NetPadCloudAuthService(
                            appState.productInfo.getModelProfile().getCloudPadServiceUri());
                    LoginServiceParameter parameter = new LoginServiceParameter();
                    parameter.ClientID = DeviceCompat.getDeviceId(AppContextProvider.get());
                    parameter.NetworkTag = "EN";
                    // The zone offset in milliseconds at the current instant, daylight saving
                    // included. For a zone at UTC+8 this is 28,800,000.
                    parameter.TimeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                    parameter.CultureInfo = settings.getUserProfile().getCulture();
                    if (!appState.networkAvailable) {
                        result.ErrorCode = 11;
                        Log.e("SessionManager", "-----No network, login failed");
                    } else if (!TextUtils.isEmpty(parameter.ClientID)) {
                        result = service.login(parameter);
                        if (result == null) {
                            result = new OperatingResult<>(11);
                        }
                    } else {
                        result.ErrorCode = 13;
                    }

                    if (result.isSuccess()) {
                        Logger.d("Login successful.");
                        String serialNo = DeviceCompat.getSerialNo(AppContextProvider.get());
                        AccessTokenMgr.update(AppContextProvider.get());
                        // The serial number from the login result is saved only when the device
                        // has none and its mode matches code 3.
                        if (TextUtils.isEmpty(serialNo)
                                && IntCodes.matches(DeviceCompat.getDeviceMode(AppContextProvider.get()), 3)) {
                            DeviceCompat.saveSerialNo(AppContextProvider.get(),
                                    ((LoginServiceResult) result.Result).SerialNo);
                        }

                        String cloudUpgradeServiceUri = sessionOwner.settings.state.productInfo.getModelProfile()
                                .getCloudUpgradeServiceUri();
                        String upgradeServer = ((LoginServiceResult) result.Result).UpgradeServer;
                        // The upgrade URI is rewritten only when the server sent one, the stored
                        // URI does not already start with it, and ECU flash mode is off. Both
                        // "srv" and "srv/" become "srv/UpgradeService.asmx/", so exactly one slash
                        // joins the parts.
                        if (!TextUtils.isEmpty(upgradeServer)
                                && !cloudUpgradeServiceUri.startsWith(upgradeServer)
                                && !ModelProfile.isDiagnosisEcuFlash()) {
                            String upgradeUri;
                            if (upgradeServer.endsWith("/")) {
                                upgradeUri = StringHelper.appendStringString(new StringBuilder(), upgradeServer,
                                        "UpgradeService.asmx/");
                            } else {
                                upgradeUri = StringHelper.appendStringString(new StringBuilder(), upgradeServer,
                                        "/UpgradeService.asmx/");
                            }

                            sessionOwner.settings.state.productInfo.getModelProfile().setCloudUpgradeServiceUri(upgradeUri);
                            SettingsStore.save();
                        }

                        // The login timestamp goes to Timestamp.json in the config directory on
                        // its own FileWriteThread, so this handler does not wait for the write.
                        String configDir = DiagnosisPaths.getConfigDir(AppContextProvider.get());
                        String timestamp = "" + ((LoginServiceResult) result.Result).Timestamp;
                        String timestampFile = StringHelper.concat(configDir, "/Timestamp.json");
                        new FileWriteThread(timestampFile, timestamp).start();
                        // Updated only on success. This is the value the one-hour check for what 1
                        // compares against.
                        manager.lastRefreshTime = System.currentTimeMillis();
                        if (TextUtils.isEmpty(sessionOwner.settings.state.productInfo.getUserProfile().getSerialNo())) {
                            sessionOwner.settings.state.productInfo.getUserProfile()
                                    .setSerialNo(((LoginServiceResult) result.Result).SerialNo);
                            SettingsStore.save();
                        }
                    }

                    // Assigned after failures too. Result may then be null, and that null is what
                    // the settings and listeners see.
                    sessionOwner.settings.state.loginResult = (LoginServiceResult) result.Result;
                    sessionOwner.result = result;
                    for (UpdateListener listener : (ArrayList<UpdateListener>) sessionOwner.listeners) {
                        try {
                            listener.onResult(result);
                        } catch (Exception ignored) {
                        }
                    }

                    // Cleared only after every listener has seen the result.
                    sessionOwner.requesting.set(false);
                    // The profile names are copied only when ErrorCode is exactly 0 and a result
                    // exists. A failure while saving is printed and does not stop the config sync.
                    if (result.ErrorCode == 0 && result.Result != null) {
                        try {
                            UserProfile profile = sessionOwner.settings.state.productInfo.getUserProfile();
                            profile.setNickName(((LoginServiceResult) result.Result).NickName);
                            profile.setAccountName(((LoginServiceResult) result.Result).AccountName);
                            SettingsStore.save();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs after every login attempt, whether it succeeded or failed.
                    ClientConfigManager.syncClientConfig(sessionOwner.settings.state, new CallbackAdapter(3));
                }
                return;
            }
            case 3: {
                this.handleTick(message);
                return;
            }
            default: {
                // May be null. The version step and the final busy reset check for it, and the
                // event and upload steps do not use it.
                BackupWriter writer = (BackupWriter) this.owner;
                switch (message.what) {
                    // With no break, 4096 runs all three steps in the order version info,
                    // diagnostic events, pending upload. 4098 runs the last two, and 4097 only the
                    // upload. Any other what skips straight to the cleanup after the switch.
                    case 4096: {
                        AppLog.info("%s simple data start...", "BKP");
                        if (writer != null) {
                            AppState appState = AppCore.instance.settings.state;
                            String appVersion = appState.appVersion;
                            String uiVersion = appState.getUiVersion();
                            HashMap map = FirmwareInfoProvider.getFirmwareInfo();
                            // Without firmware info, no version report is built or sent.
                            if (map == null) {
                                AppLog.info("%s fail. (Parameter empty)", "BKP version info");
                            } else {
                                map.put("sno", DeviceCompat.getSerialNo(AppContextProvider.get()));
                                map.put("appVersion", appVersion);
                                map.put("uiVersion", uiVersion);
                                map.put("osVersion", SystemProperties.get("ro.product.version"));
                                String product = SystemProperties.get("ro.build.product");
                                // Joins product and display id with an underscore, for example
                                // "abc" and "X1" give "abc_X1". When product is empty, only the
                                // display id is used.
                                map.put("osCode",
                                        TextUtils.isEmpty(product) ? SystemProperties.get("ro.build.display.id")
                                        : StringHelper.newBuilderTwo(product, "_")
                                                .append(SystemProperties.get("ro.build.display.id")).toString());
                                map.put("productType", DeviceCompat.getModel(AppContextProvider.get()));
                                String json = JSON.toJSONString(map);
                                // The MD5 of the JSON is compared with the hash stored under
                                // lastReport, so unchanged data is not sent again. The hash is
                                // stored only after a successful report, so a failed report is
                                // retried on the next 4096.
                                String hash = FileUtils.md5String(json);
                                // prefsName is set to "Version" on the shared instance before both
                                // the read and the write of lastReport.
                                SettingsDispatcher.getInstance().prefsName = "Version";
                                if (hash.equals(SettingsDispatcher.getInstance().getString2("lastReport"))) {
                                    AppLog.info("%s skip. (Same data)", "BKP version info");
                                } else {
                                    AppCore app = AppCore.instance;
                                    // All three null checks, as well as a false network flag, end
                                    // in the same "Network unavailable" log.
                                    if (app != null) {
                                        StateTracker state = app.settings;
                                        if (state != null) {
                                            AppState currentState = state.state;
                                            if (currentState != null && currentState.networkAvailable) {
                                                OperatingResult result = new NetPadCloudAuthService(
                                                        AppCore.instance.settings.state.productInfo.getModelProfile()
                                                                .getCloudPadServiceUri()).reportVersionInfo(json);
                                                if (result != null && result.isSuccess()) {
                                                    SettingsDispatcher.getInstance().prefsName = "Version";
                                                    SettingsDispatcher.getInstance().putValue(hash, "lastReport");
                                                } else {
                                                    // Logs the service's ErrorCode, or "N/A" when the
                                                    // call returned nothing.
                                                    AppLog.error("%s error. (%s)", "BKP version info",
                                                            result != null ? Integer.valueOf(result.ErrorCode) : "N/A");
                                                }
                                            } else {
                                                AppLog.info("%s fail. (Network unavailable)", "BKP version info");
                                            }
                                        } else {
                                            AppLog.info("%s fail. (Network unavailable)", "BKP version info");
                                        }
                                    } else {
                                        AppLog.info("%s fail. (Network unavailable)", "BKP version info");
                                    }
                                }
                            }
                        }
                        AppLog.info("%s simple data end...", "BKP");
                    }
                    // fall through
                    case 4098: {
                        AppLog.info("%s diag event start...", "BKP");
                        String[] guids = new String[1];
                        // One random GUID names the batch directory, diagnosisDir/.Events/<guid>,
                        // and becomes the report parameter's Guid.
                        String guid = guids[0] = UUID.randomUUID().toString();
                        String eventDir = DiagnoseDirs.joinPath(
                                DiagnoseDirs.joinPath(DiagnosisPaths.diagnosisDir(AppContextProvider.get()), ".Events"),
                                guids);
                        DiagEventDatabase eventDatabase = DiagEventDatabase.getInstance();
                        LinkedList<String> list = null;
                        // Without a database, list stays null and the step only logs its start and
                        // end.
                        if (eventDatabase.getDatabase() != null) {
                            Cursor cursor = null;
                            try {
                                int mode = Defaults.DEFAULT_VALUE;
                                Locale locale = Locale.ENGLISH;
                                // Selects at most 20 rows still marked Sent = 0, oldest first.
                                String[] args = {"0"};
                                String limit = String.valueOf(20);
                                cursor = eventDatabase.getDatabase()
                                        .query("EventsBasic", null, "Sent = ?", args, null,
                                        null, "Timestamp ASC", limit);
                                long total = 0L;
                                while (cursor != null && cursor.moveToNext()) {
                                    EventLog event = DiagEventDatabase.readLog(cursor);
                                    event.Items = eventDatabase.queryItemsByGuid(event.Guid);
                                    // Each event is saved with its items attached. Only events
                                    // whose save returns a positive size join the list and count
                                    // toward the total.
                                    long written = DiagEventDatabase.saveEventLog(eventDir, event);
                                    if (written > 0L) {
                                        if (list == null) {
                                            list = new LinkedList<>();
                                        }
                                        list.add(event.Guid);
                                        total += written;
                                    }
                                    // stop once 100 MB of events have been written
                                    if (total >= 104857600L) {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure discards the whole batch. The finally block then
                                // deletes the directory, and the rows stay unsent for a later run.
                                list = null;
                                e.printStackTrace();
                            } finally {
                                // Runs whether or not the loop failed, so a batch with no written
                                // events never leaves an empty directory behind.
                                if (CollectionUtils.isEmptyList(list)) {
                                    FileUtils.deleteFileOrDirectory(eventDir);
                                }
                                DiagEventDatabase.closeQuietly(cursor);
                            }
                        }

                        if (!CollectionUtils.isEmptyList(list)) {
                            // Wraps the directory, the event GUIDs and the report parameter into
                            // an entry. The backup record built from it is stored with state
                            // BACKUP_WAITING and type DIAG_EVENTS.
                            DiagEventEntry entry = new DiagEventEntry(0);
                            entry.diagEventPath = eventDir;
                            entry.diagEventGuids = list;
                            ReportDiagnosticEventParameter parameter = new ReportDiagnosticEventParameter();
                            entry.parameter = parameter;
                            parameter.Version = 1;
                            parameter.Guid = guid;
                            parameter.EventPath = entry.diagEventPath;
                            parameter.SerialNo = DeviceCompat.getSerialNo(AppContextProvider.get());
                            entry.parameter.DeviceModel = DeviceCompat.getModel(AppContextProvider.get());
                            entry.parameter.Timestamp = System.currentTimeMillis();
                            BackupRecord record = new BackupRecord();
                            record.buildBackupData(entry);
                            record.backupState = BackupRecord.BACKUP_WAITING;
                            record.bizType = "DIAG_EVENTS";
                            record.createTime = System.currentTimeMillis();
                            String description = DiagEventUtil.trimToEventsPath(eventDir);
                            AppCore app = AppCore.instance;
                            BackupWriter appWriter;
                            // The record is saved through AppCore's backupWriter, not through this
                            // handler's owner. Events are marked sent only after that save
                            // succeeds.
                            if (app != null && (appWriter = app.backupWriter) != null && appWriter.saveBackup(record)) {
                                AppLog.debug("%s save success => %s", "BKP diag event", description);
                                String processDescription = DiagEventUtil.trimToEventsPath(eventDir);
                                DiagEventDatabase sentDatabase = DiagEventDatabase.getInstance();
                                if (sentDatabase.getDatabase() != null && !CollectionUtils.isEmptyList(list)) {
                                    SQLiteDatabase database = sentDatabase.getDatabase();
                                    int mode = Defaults.DEFAULT_VALUE;
                                    Locale locale = Locale.ENGLISH;
                                    SQLiteStatement statement = database.compileStatement(
                                            "UPDATE EventsBasic SET Sent = 1 WHERE Guid = ?");
                                    // All Sent = 1 updates share one transaction, so either every
                                    // listed row is marked or none is.
                                    sentDatabase.getDatabase().beginTransaction();
                                    boolean processed = false;
                                    try {
                                        for (String eventGuid : list) {
                                            // Empty GUIDs are skipped. Bindings are cleared before
                                            // each bind because the one compiled statement is
                                            // reused for every row.
                                            if (!TextUtils.isEmpty(eventGuid)) {
                                                statement.clearBindings();
                                                statement.bindString(1, eventGuid);
                                                statement.executeUpdateDelete();
                                            }
                                        }
                                        sentDatabase.getDatabase().setTransactionSuccessful();
                                        processed = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // endTransaction commits only if setTransactionSuccessful
                                        // was reached and rolls back otherwise. The statement is
                                        // closed in both cases.
                                        sentDatabase.getDatabase().endTransaction();
                                        statement.close();
                                    }
                                    if (processed) {
                                        AppLog.debug("%s process success => %s", "BKP diag event", processDescription);
                                    } else {
                                        AppLog.error("%s process fail => %s", "BKP diag event", processDescription);
                                    }
                                } else {
                                    AppLog.error("%s process fail => %s", "BKP diag event", processDescription);
                                }
                            } else {
                                AppLog.error("%s save fail => %s", "BKP diag event", description);
                            }
                        }

                        AppLog.info("%s diag event end...", "BKP");
                    }
                    // fall through
                    case 4097: {
                        AppLog.info("%s common data start...", "BKP");
                        // The DAO may not exist yet. Without it, and without cloud logging
                        // enabled, this step only logs a skip.
                        this.initBackupSource();
                        DiagnosticDao dao = (DiagnosticDao) this.target;
                        if (dao == null) {
                            AppLog.info("%s skip.(DB is null)", "BKP data");
                        } else if (!DiagEventUploader.isCloudLogEnabled()) {
                            AppLog.info("%s skip. (Environment unavailable)", "BKP data");
                        } else {
                            ArrayList<BackupRecord> list = new ArrayList<>();
                            Cursor cursor = null;
                            try {
                                int mode = Defaults.DEFAULT_VALUE;
                                Locale locale = Locale.ENGLISH;
                                // Selects at most 50 records with BackupState 0, newest first by
                                // CreateTime.
                                String[] args = {"0"};
                                String limit = String.valueOf(50);
                                cursor = ((DbOpenHelper) dao.openHelper).getWritableDatabase()
                                        .query("backup_data", null, "BackupState = ?", args, null,
                                        null, "CreateTime DESC", limit);
                                while (cursor != null && cursor.moveToNext()) {
                                    BackupRecord record = new BackupRecord();
                                    record.guid = cursor.getString(cursor.getColumnIndexOrThrow("Guid"));
                                    record.bizType = cursor.getString(cursor.getColumnIndexOrThrow("BusinessType"));
                                    record.data = cursor.getBlob(cursor.getColumnIndexOrThrow("BusinessData"));
                                    record.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("CreateTime"));
                                    record.tryTimes = cursor.getInt(cursor.getColumnIndexOrThrow("TryTimes"));
                                    record.backupState = cursor.getInt(cursor.getColumnIndexOrThrow("BackupState"));
                                    record.backupTime = cursor.getInt(cursor.getColumnIndexOrThrow("BackupTime"));
                                    list.add(record);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                DiagnosticDao.closeCursor(cursor);
                            }

                            if (CollectionUtils.isEmptyList(list)) {
                                AppLog.info("%s skip.(No data)", "BKP data");
                            } else {
                                int size = list.size();
                                AppLog.info("%s start.(%d)", "BKP data", size);
                                int success = 0;
                                for (BackupRecord record : list) {
                                    try {
                                        byte[] businessData = record.data;
                                        // Records with null or empty data are skipped without
                                        // touching TryTimes.
                                        if (businessData != null && businessData.length != 0) {
                                            String content = DeviceUtils.gzipDecompressToString(businessData);
                                            // An uploaded record is deleted. If deleteBackup
                                            // returns -1, the record is kept and updated with
                                            // state BACKUP_SUCCESS instead.
                                            if (DiagEventUploader.uploadEvents(record.bizType, content)) {
                                                ++success;
                                                if (dao.deleteBackup(record.guid) == -1) {
                                                    record.backupState = BackupRecord.BACKUP_SUCCESS;
                                                    dao.updateBackup(record);
                                                }
                                                continue;
                                            }
                                            // A failed upload raises TryTimes and saves it. Once
                                            // TryTimes passes 5, the cleanup below sets the state
                                            // to -2, which takes the record out of the BackupState
                                            // = 0 selection. For example, TryTimes 5 becomes 6 and
                                            // the record is then retired.
                                            record.tryTimes++;
                                            dao.updateBackup(record);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Logs successes over records loaded, for example "3/5".
                                AppLog.info("%s end.(%d/%d)", "BKP data", success, size);
                            }
                        }

                        AppLog.info("%s common data end...", "BKP");
                        break;
                    }
                    default:
                        break;
                }

                // The cleanup runs after every backup message, including what values that did no
                // step.
                this.initBackupSource();
                DiagnosticDao dao = (DiagnosticDao) this.target;
                if (dao != null) {
                    try {
                        SQLiteDatabase writableDatabase = ((DbOpenHelper) dao.openHelper).getWritableDatabase();
                        int mode = Defaults.DEFAULT_VALUE;
                        Locale locale = Locale.ENGLISH;
                        // DIAG_EVENTS records are exempt from the retry limit. A failure is
                        // printed and does not block clearing the busy flag.
                        writableDatabase.execSQL("UPDATE backup_data SET BackupState = -2 WHERE TryTimes > 5 AND BusinessType != 'DIAG_EVENTS'");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (writer != null) {
                    AtomicBoolean busy = writer.busy;
                    if (busy != null) {
                        // busy is cleared last, after all backup steps and the cleanup have
                        // run.
                        busy.set(false);
                    }
                    AppLog.info("%s work completed, idle...", "BKP");
                }
                return;
            }
        }
    }


    /**
     * Kind 4 falls into the default branch, so this handler only runs backup work, on the given
     * Looper.
     */
    public TaskHandler(Looper looper) {
        super(looper);
        this.kind = 4;
    }
}
