/*
 * Runs one of three jobs on a handler thread, chosen by mode: a VCI firmware upgrade (mode 0), a
 * scheduler that turns queued download requests into tasks (mode 1), and, for any other mode, a
 * recorder that stores download logs in SQLite and reports them and download domain changes to the
 * cloud upgrade service. The untyped fields source, worker, holder and target are cast to
 * different types in each mode, so they must hold the matching objects before messages arrive. In
 * mode 1 the scheduler is also the listener of each task it creates and forwards task events to
 * the binder in target. Report cycles are posted as message 10000 through scheduleMessage, and
 * mode 2 posts its first one from onStart.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.backup.DiagnosticDao;
import app.db.DbOpenHelper;
import app.comm.PackageLoader;
import app.comm.channel.VciChannel;
import app.files.FileUtils;
import app.log.AppLog;
import com.peldatix.DiagnosticEventBridge;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.vci.VCIInformation;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.parameter.ReportDownloadLogsParameter;
import com.draronex.dcloud.parameter.ReportSwitchCDNActionParameter;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.download.DownloadTaskFactory;
import com.draronex.diagnostic.download.DownloadListener;
import com.draronex.diagnostic.download.HttpDownloadTask;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.diagnostic.framework.MessageQueue;
import com.draronex.diagnostic.framework.NetworkUtils;
import com.draronex.diagnostic.framework.UrlFormats;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState;
import com.ralmezo.platform.MyExport;
import download.service.DownloadCallbackBinder;
import vci.detect.VciDetector;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadScheduler extends HandlerMachine implements DownloadListener {
    // The meaning of the following fields depends on the mode:
    // 0 = firmware upgrade, 1 = download task scheduling, otherwise download log reporting.
    public Object source;
    /**
     * Mode 0: list of event bridges told the upgrade result; mode 1: executor group made on the
     * first accepted request; other modes: cloud upgrade client made on the first message.
     */
    public Object worker;
    /**
     * Mode 0 and other modes: the AppCore read for the VCI detector, the ticket and settings; mode
     * 1: map from a request's first URL to its running task.
     */
    public Object holder;
    /**
     * Mode 0: cached VCIInformation; mode 1: callback binder that receives task events; other
     * modes: last known download domain string used by reportCdnSwitch.
     */
    public Object target;
    /** Listener of the progress of a run; DiagnosticRunner clears it before a diagnosis connects. */
    public Object progressListener;
    /**
     * Set once at construction, so the casts of source (a Context, MessageQueue or DiagnosticDao
     * by mode) and of the other fields stay consistent for the life of the machine.
     */
    public final int mode;

    /**
     * Named machine for download task scheduling; this constructor always gives mode 1.
     */
    public DownloadScheduler(String paramString) {
        super(paramString);
        mode=1;
    }

    /**
     * Unnamed machine whose job is picked by p, as described for mode.
     */
    public DownloadScheduler(int p){
        super();
        mode=p;
    }

    /**
     * Compares year, month and day of month of the timestamp with the current time in the default
     * time zone, ignoring the hour; for example a timestamp at 23:59 yesterday gives false and one
     * at 00:01 today gives true.
     */
    public static boolean isSameDay(long tamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(tamp);

        int yy = cal.get(Calendar.YEAR);
        int ww = cal.get(Calendar.MONTH);
        int dd = cal.get(Calendar.DATE);

        cal = Calendar.getInstance();
        return (yy == cal.get(Calendar.YEAR) &&
                ww == cal.get(Calendar.MONTH) &&
                dd == cal.get(Calendar.DATE));
    }

    /**
     * Forwards progress to the binder in target; events are dropped while no binder is set.
     */
    @Override
    public void onUpdate(DownloadTask t, DownloadNotification n) {
        DownloadCallbackBinder b = (DownloadCallbackBinder)target;
        if (b != null) {
            b.onUpdate(t, n);
        }
    }

    /**
     * Same forwarding for a task start; only mode 1 keeps a binder in target.
     */
    @Override
    public void onStart(DownloadTask t, DownloadNotification n) {
        DownloadCallbackBinder b = (DownloadCallbackBinder)target;
        if (b != null) {
            b.onStart(t, n);
        }
    }

    @Override
    public void onFinish(DownloadTask t, DownloadNotification n) {
        // A task counts as done once cancels, successes and errors cover its URLs, e.g. three URLs
        // with one of each give 3 <= 3; removing the map entry then lets a later request with the
        // same first URL be accepted again.
        boolean finished = false;
        // every url of the task has ended one way or another
        if (t.parameter.getUrls().length <= (t.cancelCount + t.successCount + t.errorCount)) {
            ((ConcurrentHashMap<String, DownloadTask>)holder).remove(t.taskUrl);
            finished = true;
        }
        DownloadCallbackBinder b = (DownloadCallbackBinder)target;
        if (b != null) {
            b.onFinish(t, n);
            // Only a task whose URLs have all ended is passed to the binder's setListener, after
            // the binder has seen the finish event.
            if (finished){
                b.setListener((HttpDownloadTask)t);
            }
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (mode){
            case 0:{
                // Mode 0 acts only on message 0 and runs once, reporting 1 when no channel is
                // active, 2 when no VCI name is found or the local firmware file is unusable, 3
                // when the forced download fails, and 0 on success.
                if (msg.what != 0)
                {
                    return;
                }
                int errCode = 0;
                ArrayList<?> channels = ((AppCore)holder).vciDetector.getActiveChannels();
                if ((channels != null) && (channels.size() != 0))
                {
                    // Fills target with the VCI version, type, local file path and name; the empty
                    // name check below treats a failed lookup as a missing VCI.
                    loadVciInformation();
                    if ((target == null) || (TextUtils.isEmpty(((VCIInformation)target).vciName)))
                    {
                        notifyResult(2);
                    }
                    else
                    {
                        errCode = 2;
                        // The serial number keys the firmware state flag, which is cleared before
                        // the forced download and then set to its outcome.
                        String vciSN = DeviceCompat.getSerialNo((Context)source);
                        boolean succ = FileUtils.isPathUsable(((VCIInformation)target).vciLocalFilePath);
                        if (!succ)
                            MyExport.setDownloadFirmwareState(vciSN, false);
                        else
                            errCode = 0;
                        if (errCode == 0)
                        {
                            MyExport.setDownloadFirmwareState(vciSN, false);
                            succ = MyExport.shareForceDownloadVci(((VCIInformation)target).vciType, ((VCIInformation)target).vciLocalFilePath);
                            MyExport.setDownloadFirmwareState(vciSN, succ);
                            if (!succ)
                            {
                                Log.e("FirmwareUpgradeManager", "download vci firmware failed, code: 3");
                                errCode = 3;
                            }
                        }
                        else
                        {
                            Log.e("FirmwareUpgradeManager", "download vci firmware failed, code: " + errCode);
                        }
                        notifyResult(errCode);
                    }
                }
                else
                {
                    Log.e("FirmwareUpgradeManager", "download vci firmware failed, code: 1");
                    errCode = 1;
                    notifyResult(errCode);
                }

                // Runs after every outcome of message 0, including the early result 2.
                stop();
            }break;
            case 1:{
                // Every message in mode 1, whatever its what, takes at most one request from the
                // pending queue.
                DownloadParameter head = (DownloadParameter) ((MessageQueue) source).pending.poll();
                if (head == null) {
                    try {
                        // An empty queue blocks the handler thread for 20 ms before the next poll,
                        // so the self-posted loop does not spin.
                        Thread.sleep(20L);
                    } catch (InterruptedException localInterruptedException) {
                        localInterruptedException.printStackTrace();
                    }
                } else {
                    Log.i("DownloadTaskScheduler", "there is a download request,first url:" + head.getUrls()[0]);
                    DownloadTask localDownloadTask;
                    String managerUrl = head.getUrls()[0];
                    // Requests are keyed by their first URL; a request whose key is still running
                    // is logged and dropped, not queued for later.
                    if (((ConcurrentHashMap<String, DownloadTask>) holder).containsKey(managerUrl)) {
                        Log.w("DownloadTaskScheduler", "repeat download task for：" + managerUrl + ",canceled.");
                    } else {
                        localDownloadTask = DownloadTaskFactory.create(managerUrl);
                        // The scheduler listens to each task so onFinish can remove the map entry
                        // and forward events to the binder.
                        localDownloadTask.listener = this;
                        localDownloadTask.parameter = head;
                        localDownloadTask.canceled = false;
                        localDownloadTask.taskUrl = managerUrl;
                        localDownloadTask.strategy = head.getStrategyInfo();
                        ((ConcurrentHashMap<String, DownloadTask>) holder).put(managerUrl, localDownloadTask);
                        // Three threads serve all tasks; the group is made on the first accepted
                        // request and reused afterwards.
                        if (worker == null)
                            worker = new DefaultEventExecutorGroup(3);
                        ((DefaultEventExecutorGroup) worker).submit(localDownloadTask);
                    }
                }
                // keep polling the request queue while running
                try {
                    if (running.get()) {
                        // Mode 1 handles any message the same way, so this code only keeps the
                        // loop alive; the loop ends once running turns false.
                        getHandler().sendEmptyMessage(1987);
                    }
                } catch (Exception ignored) {
                }
            }break;
            default:{
                // The upgrade cloud client is built on first use, from the upgrade URI set then.
                if (worker == null) {
                    worker = new NetPadCloudUpgradeService(((AppCore) holder).settings.state.productInfo
                            .getModelProfile().getCloudUpgradeServiceUri());
                }
                // Message 10001 inserts a new log row, 10002 updates a row by Guid and 10000 runs
                // a report cycle; other codes only build the client.
                switch (msg.what) {
                    case 10001:
                        DiagnosticDao dao = (DiagnosticDao)source;
                        DownloadLog log = (DownloadLog)msg.obj;
                        SQLiteDatabase db2 = ((DbOpenHelper)dao.openHelper).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("Guid", log.Guid);
                        values.put("ResType", log.ResType);
                        values.put("ResCode", log.ResCode);
                        values.put("OSVersion", log.OSVersion);
                        values.put("AppVersion", log.AppVersion);
                        values.put("DownloadUrl", log.DownloadUrl);
                        values.put("DownloadSize", log.DownloadSize);
                        values.put("DownloadIndex", log.DownloadIndex);
                        values.put("FileSize", log.FileSize);
                        values.put("Result", log.Result);
                        values.put("ResultCode", log.ResultCode);
                        values.put("ResultMsg", log.ResultMsg);
                        values.put("DownloadBegin", log.DownloadBegin);
                        values.put("DownloadEnd", log.DownloadEnd);
                        values.put("DownloadSpeed", log.DownloadSpeed);
                        values.put("FilePath", log.FilePath);
                        values.put("SyncState", log.SyncState);
                        db2.insert("download_log", null, values);
                        // A finished download queues a report cycle 3 seconds later;
                        // scheduleMessage skips it while a cycle is pending, so a burst of
                        // finishes yields one report.
                        if (log.downloadState == DownloadState.DOWN_STATE_FINISH) {
                            reportCdnSwitch(log);
                            scheduleMessage(3L);
                        }
                        break;
                    case 10002:
                        DiagnosticDao dao2 = (DiagnosticDao)source;
                        String[] whereArgs = new String[1];
                        DownloadLog log2 = (DownloadLog)msg.obj;
                        SQLiteDatabase db1 = ((DbOpenHelper)dao2.openHelper).getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put("DownloadSize", log2.DownloadSize);
                        cv.put("DownloadIndex", log2.DownloadIndex);
                        cv.put("FileSize", log2.FileSize);
                        cv.put("Result", log2.Result);
                        cv.put("ResultCode", log2.ResultCode);
                        cv.put("ResultMsg", log2.ResultMsg);
                        cv.put("DownloadEnd", log2.DownloadEnd);
                        cv.put("DownloadSpeed", log2.DownloadSpeed);
                        cv.put("FilePath", log2.FilePath);
                        cv.put("SyncState", log2.SyncState);
                        // Only progress and result columns change; Guid, resource, versions, URL
                        // and begin time keep their inserted values.
                        whereArgs[0] = String.valueOf(log2.Guid);
                        db1.update("download_log", cv, "Guid = ?", whereArgs);
                        if (log2.downloadState == DownloadState.DOWN_STATE_FINISH) {
                            reportCdnSwitch(log2);
                            scheduleMessage(3L);
                        }
                        break;
                    case 10000:
                        DiagnosticDao dao3 = (DiagnosticDao)source;
                        // An unactivated device ends the cycle without queueing another one.
                        if (!DeviceCompat.isActivated(AppContextProvider.getContext()))
                            break;

                        String token = ((AppCore)holder).packageUpdater.getTicket();
                        if (!NetworkUtils.isNetworkAvailable(AppContextProvider.getContext()) || TextUtils.isEmpty(token)) {
                            if (TextUtils.isEmpty(token))
                                AppLog.warning("%s session is disable, need login...", new Object[] { "DownloadLog" });
                            // Missing network or ticket retries in 60 seconds, leaving all rows in
                            // the table.
                            scheduleMessage(60L);
                            return;
                        }
                        ReportDownloadLogsParameter report = new ReportDownloadLogsParameter();
                        report.Ticket = token;
                        report.CultureInfo = ((AppCore)holder).settings.state.productInfo.getUserProfile().getCulture();
                        SQLiteDatabase db = ((DbOpenHelper)dao3.openHelper).getWritableDatabase();
                        // All rows are read whatever their state, then each is deleted, kept or
                        // added to the report below.
                        Cursor cursor = db.query("download_log", null, null, null, null, null, null);
                        ArrayList localArrayList = new ArrayList();
                        DownloadLog l;
                        while ((cursor != null) && (cursor.moveToNext())) {
                            l = new DownloadLog();
                            l.Guid = cursor.getString(cursor.getColumnIndexOrThrow("Guid"));
                            l.ResType = cursor.getInt(cursor.getColumnIndexOrThrow("ResType"));
                            l.ResCode = cursor.getString(cursor.getColumnIndexOrThrow("ResCode"));
                            l.OSVersion = cursor.getString(cursor.getColumnIndexOrThrow("OSVersion"));
                            l.AppVersion = cursor.getString(cursor.getColumnIndexOrThrow("AppVersion"));
                            l.DownloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("DownloadUrl"));
                            l.FileSize = cursor.getLong(cursor.getColumnIndexOrThrow("FileSize"));
                            l.FilePath = cursor.getString(cursor.getColumnIndexOrThrow("FilePath"));
                            l.Result = cursor.getInt(cursor.getColumnIndexOrThrow("Result"));
                            l.ResultCode = cursor.getInt(cursor.getColumnIndexOrThrow("ResultCode"));
                            l.ResultMsg = cursor.getString(cursor.getColumnIndexOrThrow("ResultMsg"));
                            l.DownloadBegin = cursor.getLong(cursor.getColumnIndexOrThrow("DownloadBegin"));
                            l.DownloadEnd = cursor.getLong(cursor.getColumnIndexOrThrow("DownloadEnd"));
                            l.DownloadSpeed = cursor.getLong(cursor.getColumnIndexOrThrow("DownloadSpeed"));
                            l.DownloadSize = cursor.getLong(cursor.getColumnIndexOrThrow("DownloadSize"));
                            l.DownloadIndex = cursor.getLong(cursor.getColumnIndexOrThrow("DownloadIndex"));
                            l.SyncState = cursor.getInt(cursor.getColumnIndexOrThrow("SyncState"));
                            localArrayList.add(l);
                        }
                        cursor.close();
                        for (Object item : (ArrayList<DownloadLog>)localArrayList) {
                            DownloadLog item2 = (DownloadLog) item;
                            // Rows with a non-zero SyncState, such as those marked after an
                            // earlier successful report, are deleted and not sent again.
                            if (item2.SyncState != 0) {
                                dao3.deleteDownloadLog(item2.Guid);
                                continue;
                            }
                            // Result -1 marks an unfinished download; its row is dropped only when
                            // neither begin nor end falls on today, e.g. begin yesterday and end 0
                            // fail both checks and delete it.
                            if (item2.Result == -1 && !isSameDay(item2.DownloadBegin) && !isSameDay(item2.DownloadEnd)) {
                                AppLog.info("%s delete dirty data: %s", new Object[] { "DownloadLog", item2.Guid });
                                dao3.deleteDownloadLog(item2.Guid);
                                continue;
                            }
                            // Today's unfinished rows stay in the table, where a later 10002 can
                            // still update them before the next cycle.
                            if (item2.Result == -1) {
                                AppLog.info("%s ignoring today's unfinished record: %s", new Object[] { "DownloadLog", item2.Guid });
                                continue;
                            }
                            report.parse(item2);
                        }
                        // With nothing to report the cycle ends and nothing here queues another
                        // one.
                        if (CollectionUtils.isEmptyList(report.getDownloadLogs())) {
                            AppLog.info("%s report download logs, no logs...", new Object[] { "DownloadLog" });
                            return;
                        }
                        // The upload runs synchronously on the handler thread; on a null or failed
                        // result every row is kept and sent again in a later cycle.
                        OperatingResult operatingReturn = ((NetPadCloudUpgradeService)worker).reportDownloadRecords(report);
                        if (operatingReturn == null) {
                            AppLog.error("%s report download logs error, result is null...", new Object[] { "DownloadLog" });
                            return;
                        }
                        if (!operatingReturn.isSuccess()) {
                            AppLog.error("%s report download logs error...%d", new Object[] { "DownloadLog", Integer.valueOf(operatingReturn.ErrorCode) });
                            return;
                        }
                        AppLog.info("%s report download logs success...", new Object[] { "DownloadLog" });
                        // records that cannot be deleted are marked as synced instead
                        for (DownloadLog item2 : report.getDownloadLogs()) {
                            // A positive count from deleteDownloadLog ends the work for that row.
                            if (dao3.deleteDownloadLog(item2.Guid) > 0)
                                continue;
                            String[] strArray = new String[1];
                            strArray[0] = item2.Guid;
                            String whereClause = "Guid = ?";
                            String table = "download_log";
                            SQLiteDatabase wdb = ((DbOpenHelper)dao3.openHelper).getWritableDatabase();
                            ContentValues values2 = new ContentValues();
                            values2.put("SyncState", Long.valueOf(1));
                            wdb.update(table, values2, whereClause, strArray);
                        }
                        break;
                }
            }break;
        }
    }

    /**
     * Returns the cached target at once when channels are active and a firmware version above 0
     * was read before; otherwise probes tty, then USB, and refreshes the fields only while active
     * channels exist.
     */
    public synchronized VCIInformation loadVciInformation()
    {
        VciDetector detector = ((AppCore) holder).vciDetector;
        ArrayList<?> channels = detector.getActiveChannels();
        if (channels != null && channels.size() > 0 && target != null && ((VCIInformation) target).vciFwVersion > 0)
        {
            return (VCIInformation) target;
        }
        // The detected channel only decides the communication mode below.
        VciChannel channel = detector.detectTtyOnce();
        if (channel == null)
        {
            channel = detector.detectUsbOnce(true);
        }
        if (target == null)
        {
            target = new VCIInformation();
        }
        // The channel list was taken before detection; with none active the fields are left as
        // they were, so a newly made object keeps its defaults.
        if (channels != null && channels.size() > 0)
        {
            if (channel == null) {
                // Active channels exist but neither detection found one, so the communication mode
                // is set to Bluetooth before the VCI is queried.
                MyExport.setComm(MyExport.COMM_TYPE_BT);
            }
            ((VCIInformation) target).vciFwVersion = MyExport.shareGetVciVersion();
            ((VCIInformation) target).vciFwVersion &= 65535;
            // The version above keeps only its low 16 bits, e.g. 0x00010203 becomes 0x0203; the
            // type is masked to 0..255 for the file name, so -1 gives vciff.bin and 0x1A gives
            // vci1a.bin.
            byte type = MyExport.shareGetVciType();
            ((VCIInformation) target).vciType = type;
            String fileName;
            // One application package uses a single fixed firmware file instead of a per-type
            // name.
            if (AppContextProvider.getContext().getPackageName().equals("com.ralmezo.H6PROMaster"))
            {
                fileName = "xvci.bin";
            }
            else
            {
                fileName = String.format(Locale.ENGLISH, "vci%02x.bin", type & 255);
            }
            String localPath = AppContextProvider.getContext().getFilesDir().getAbsolutePath() + "/bins/" + fileName;
            // readFileVersion returns a short, widened below to 0..65535 to match the 16-bit range
            // of vciFwVersion.
            short localVersion = PackageLoader.readFileVersion(fileName, localPath);
            ((VCIInformation) target).vciLocalFilePath = localPath;
            ((VCIInformation) target).localFwVersion = localVersion & 65535;
            ((VCIInformation) target).vciName = fileName.substring(0, fileName.length() - 4);
            // vciName is the file name minus its 4-character suffix, e.g. vci1a; the device
            // version is then recorded with the type as two hex digits.
            DeviceCompat.recordVciInfo(String.format("%02x", type), "-1", ((VCIInformation) target).vciFwVersion, -1);
        }
        return (VCIInformation) target;
    }

    /**
     * Mode 2 posts its first report cycle 40 seconds after start; every other mode only starts the
     * machine.
     */
    @Override
    public void onStart() throws Exception {
        switch (mode){
            case 2:{
                super.onStart();
                scheduleMessage(40L);
            }break;
            default:super.onStart();break;
        }
    }

    /**
     * delay is in seconds, e.g. 60 posts message 10000 after 60000 ms; the machine is started
     * first if needed, and a pending 10000 keeps its time even when the new delay is shorter.
     */
    public void scheduleMessage(long delay) {
        if (!running.get()) {
            start();
        }
        // With no handler the request is dropped.
        Handler handler = getHandlerOrNull();
        if ((handler != null) && (!handler.hasMessages(10000))) {
            Message message = handler.obtainMessage(10000);
            handler.sendMessageDelayed(message, delay * 1000L);
        }
    }

    /**
     * Tells each event bridge in worker the firmware result while holding the list's lock; an
     * exception from one bridge is printed and the rest are still called.
     */
    public void notifyResult(int errCode)
    {
        synchronized ((ArrayList) worker) {
            for (Object object : (ArrayList<Object>) worker) {
                try {
                    ((DiagnosticEventBridge)object).onVciFirmwareUpgradeFinished(errCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares the part of the download URL matched by URL_PATTERN with the last known value in
     * target, and reports a switch to the cloud only for successful downloads whose isPost is set.
     */
    public void reportCdnSwitch(DownloadLog log){
        String url = log.DownloadUrl;
        Pattern pattern = UrlFormats.URL_PATTERN;
        String format = null;
        if (!TextUtils.isEmpty(url)) {
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                format = matcher.group(0);
            }
        }
        // When nothing is stored yet, the first value seen, possibly null, becomes the baseline
        // and no report is sent; an empty match with a stored value changes nothing.
        if (TextUtils.isEmpty((String) target) || TextUtils.isEmpty(format)) {
            AppLog.info("%s report switch CDN action skips. (Domain empty)", new Object[]{"DownloadLog"});
            if (TextUtils.isEmpty((String) target)) {
                target = format;
                return;
            }
            return;
        }
        // For example, with host A stored and a successful post download from host B, the report
        // goes from A to B.
        if (!TextUtils.equals(format, (String) target) && log.Result == 1 && log.isPost) {
            AppLog.info("%s report switch CDN action start.", new Object[]{"DownloadLog"});
            ReportSwitchCDNActionParameter parm = new ReportSwitchCDNActionParameter();
            parm.From = (String) target;
            parm.To = format;
            parm.Remark = "";
            OperatingResult opRet = ((NetPadCloudUpgradeService) worker).reportSwitchAction(parm);
            // On a null or failed result target keeps the old value, so the next finished download
            // from the new domain tries the same report again.
            if (opRet == null) {
                AppLog.error("%s report switch CDN action error. (Result empty)", new Object[]{"DownloadLog"});
                return;
            }
            if (!opRet.isSuccess()) {
                AppLog.error("%s report switch CDN action error. (Code: %d)", new Object[]{"DownloadLog", Integer.valueOf(opRet.ErrorCode)});
            } else {
                target = format;
                AppLog.info("%s report switch CDN action success.", new Object[]{"DownloadLog"});
            }
        } else {
            AppLog.info("%s report switch CDN action skips. (No Need)", new Object[]{"DownloadLog"});
        }
    }
}
