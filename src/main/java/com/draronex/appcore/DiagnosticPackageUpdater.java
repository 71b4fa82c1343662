/*
 * Tracks one update session for diagnostic packages, from the remote package list to download and
 * install. refreshPackageList keeps only the remote packages whose version is newer than the local
 * cache, builds a RemotePackageState for each, keyed by CodeNo in remoteStates, and starts the
 * state queue, the record runnable and a notification thread. prepareDownload then checks free
 * space and asks the download service for an incremental or a full package, and downloadPackage
 * installs a file that is already there. installPackage hands the file to
 * DiagnosticPackageManager, and onStateProcessed counts finished packages and ends the run when
 * the count reaches the size of remoteStates. remoteStates, remotePackages, processedCount and
 * running are shared with those workers, stateCache is guarded by cacheLock, and reset clears all
 * of them.
 */
package com.draronex.appcore;

import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PartialUpdateParameter;
import com.draronex.dcloud.models.PartialUpdateResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.DateFormatter;
import com.draronex.diagnostic.framework.MessageQueue;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.dpack.cache.AbstractPackageCache;
import com.draronex.diagnostic.dpack.cache.PackageCacheContract;

import app.install.CacheFactory;
import app.diagnosis.storage.DiagnosisPaths;
import app.download.DownloadScheduler;
import app.files.FileUtils;
import app.remote.RemotePackageInfo;
import R.StringHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 诊断包更新管理者
 */
public final class DiagnosticPackageUpdater implements PackageUpdateMarker {
    /**
     * Source of settings, the download service client, the package manager, the package menu and
     * the cloud service used throughout.
     */
    public final AppCore context;
    /**
     * 诊断包安装下载到的目标文件夹
     */
    public final String targetDir;
    /**
     * 已经处理了的诊断包数量
     */
    public final AtomicInteger processedCount;
    /**
     * 更新过程回调事件表
     */
    public final ArrayList callbacks;
    /**
     * Install key passed to every DiagnosticPackageManager.install call, taken from
     * DiagnosisPaths.draronexDir at construction.
     */
    public final String installKey;
    /**
     * 更新状态队列
     */
    public final UpdateStateNotificationQueueChannel stateQueue;
    /**
     * Submitted to the executor on refresh only while its isRuning flag is false, so a second
     * refresh does not start a second copy.
     */
    public final PackageUpgradeRecordRunnable upgradeRecordRunnable;
    public final SimpleDateFormat dateFormat = DateFormatter.createFormat("yyyy-MM-dd HH:mm:ss");
    public final ConcurrentHashMap packageMap;
    public final ConcurrentHashMap stateMap;
    public final Object lock;
    /**
     * Receives every diagnosis-package download notification whose state is neither START nor
     * STATE_RECORD.
     */
    public final MessageQueue notificationHandler;
    public final Object stateLock;
    /**
     * Set true when a refresh yields states to process; cleared by reset and by onStateProcessed,
     * which treats a false value as the end of the run.
     */
    public final AtomicBoolean running;
    /**
     * Ensures at most one DownloadNotificationRunnable thread is started per run; it is cleared
     * together with running.
     */
    public final AtomicBoolean notifyThreadStarted;
    /**
     * Created lazily on the first refresh that has states, with five threads and a bounded queue
     * of 100, where CallerRunsPolicy runs a task on the submitting thread once that queue is full.
     */
    public ThreadPoolExecutor executor;
    /**
     * Map from package CodeNo to its RemotePackageState; it is null before the first refresh and
     * after the run completes or is reset.
     */
    public Map remoteStates = null;
    public List remotePackages;
    /**
     * Starts empty and gets a new random UUID on each reset(true); every state created afterwards
     * is built with it.
     */
    public String sessionId;
    public final AtomicBoolean initialized;
    /**
     * 要访问缓存时必须要加锁
     */
    public final Object cacheLock;
    /**
     * 已处理完成的诊断包状态缓存。<br>
     * 被多个线程访问，使用时必须加锁：cacheLock
     */
    public HashMap stateCache;
    public boolean active;

    /**
     * Creates the queues, locks and counters; stateCache, executor and remoteStates stay null
     * until refreshPackageList runs.
     */
    public DiagnosticPackageUpdater(AppCore context, String targetDir) {
        this.running = new AtomicBoolean(false);
        this.context = context;
        this.targetDir = targetDir;
        this.processedCount = new AtomicInteger(0);
        this.callbacks = new ArrayList();
        this.installKey = DiagnosisPaths.draronexDir(context.context);
        this.stateQueue = new UpdateStateNotificationQueueChannel(this,this,context);
        this.upgradeRecordRunnable = new PackageUpgradeRecordRunnable(this);
        this.packageMap = new ConcurrentHashMap();
        this.stateMap = new ConcurrentHashMap();
        this.lock = new Object();
        this.notificationHandler = new MessageQueue();
        this.stateLock = new Object();
        this.notifyThreadStarted = new AtomicBoolean(false);
        this.sessionId = "";
        this.initialized = new AtomicBoolean(false);
        this.cacheLock = new Object();
    }

    /**
     * Merges mappings into the list stored under key. If the key is absent, or its list is null or
     * empty, the given list object itself is stored; otherwise each mapping not already contained
     * is appended to the stored list in place, so stored [a, b] merged with [b, c] becomes [a, b,
     * c].
     */
    public static void mergeIntoMap(ConcurrentHashMap indexMap, String key, List mappings) {
        Object storedRaw = indexMap.containsKey(key);
        if (!((Boolean) storedRaw)) {
            indexMap.put(key, mappings);
        } else {
            List stored = (List) indexMap.get(key);

            if (stored == null || stored.size() == 0) {
                indexMap.put(key, mappings);
            } else {

                for (Object mapping : mappings) {
                    if (!(stored.contains(mapping))) {
                        stored.add(mapping);
                    }
                }
            }
        }
    }

    /**
     * Makes sure a state exists for a package that appears in remotePackages, found by a linear
     * search on CodeNo; an empty id, an empty list or an unknown code leaves everything unchanged.
     */
    public final void ensureRemoteState(String localId) {
        if (TextUtils.isEmpty(localId)) {
            return;
        }
        if (this.remotePackages == null || this.remotePackages.size() == 0) {
            return;
        }

        UpdateSoftWithSecurity found = null;
        int idx = 0;
        while (true) {
            int tempValue = this.remotePackages.size();
            if (idx >= tempValue) {
                break;
            }

            UpdateSoftWithSecurity pkg = (UpdateSoftWithSecurity) remotePackages.get(idx);
            if (pkg != null && pkg.CodeNo.equals(localId)) {
                found = pkg;
                break;
            }
            idx++;
        }

        if (found == null) {
            return;
        }

        RemotePackageState state = null;
        if (this.remoteStates != null) {
            state = (RemotePackageState) remoteStates.get(localId);
        }
        if (state != null) {
            // A state that has already reached 3 is put back to 0 with zero progress and no error,
            // so it can be processed again.
            if (state.getState() == 3) {
                state.setState((byte) 0);
                state.setProgress(0.0);
                state.setErrorText("");
                state.setErrorCode(0);
            }
            return;
        }
        if (this.remoteStates == null) {
            this.remoteStates = new HashMap();
        }
        // A new state is built with the current map size, for example 2 when two states are
        // already held, plus the session id.
        state = RemotePackageState.createAndInitFromRemotePackage(this.remoteStates.size(), found, this.sessionId);
        this.remoteStates.put(state.getRemotePackage().CodeNo, state);
    }

    /**
     * Called when a package finishes or fails. States already at 3 return at once, so a repeated
     * notification is not counted twice.
     */
    public final void onStateProcessed(RemotePackageState remotePackageState) {
        if (remotePackageState.getState() == 3) {
            return;
        }
        int remoteState = remotePackageState.getErrorCode();
        // Only error code 0 advances processedCount and stores the state in stateCache; failures
        // are enqueued but not counted.
        if (remoteState == 0) {
            this.processedCount.incrementAndGet();

            synchronized (this.cacheLock) {
                try {
                    stateCache.put(remotePackageState.remotePackage.CodeNo, remotePackageState);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }


        // For these codes the state becomes 3. The downloaded file is deleted unless the code is
        // 10151, 30002 or 30003, in which case the file is kept.
        if (remoteState == 0 || remoteState == 10153 || remoteState == 10150 ||
                remoteState == 30002 || remoteState == 30003 || remoteState == 30004 ||
                remoteState == 10151) {
            remotePackageState.setState((byte) 3);
            if (remoteState != 10151 && remoteState != 30003 && remoteState != 30002) {
                try {
                    String filePath = this.getPackageFilePath(remotePackageState);
                    // A ".ZIP" suffix is rewritten to ".zip" before the file is deleted.
                    if (filePath.endsWith(".ZIP")) {
                        filePath = filePath.replaceFirst("\\.ZIP", ".zip");
                    }
                    FileUtils.deleteFile(filePath);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        this.stateQueue.enqueue(remotePackageState);
        Log.d("DiagPackUpdManager", "processed number :" + processedCount.get());
        // The run ends when it is no longer running, has no states, or processedCount reaches the
        // number of states. With three states of which two succeed and one fails with 10150, the
        // count stays at 2, so this branch is not taken.
        if (!running.get() || remoteStates == null || remoteStates.size() == 0 || processedCount.get() >= remoteStates.size()) {
            Log.d("DiagPackUpdManager", "process completed.");
            running.set(false);
            notifyThreadStarted.set(false);
            stateQueue.close();
            if (this.remoteStates != null) {
                this.remoteStates.clear();
                this.remoteStates = null;
            }
            if (this.remotePackages != null) {
                this.remotePackages = null;
            }

        }
    }

    /**
     * Replaces the remote package list and starts a run for the packages that need an update;
     * packageStates is filled by this method and passed to the callbacks.
     */
    public final void refreshPackageList(List packages, ArrayList packageStates) {
        synchronized (this.cacheLock) {
            if (this.stateCache == null) {
                this.stateCache = new HashMap();
            }
        }

        if (this.remotePackages != null) {
            this.remotePackages.clear();
        }

        List tempPackages = packages;
        // A null list is logged and replaced by an empty one, which leads to the no-update branch
        // below.
        if (packages == null) {
            Log.e("DiagPackUpdManager", ">>>>>>>>>>Request to an empty list(remotePackages)");
            tempPackages = new ArrayList();
        }

        this.remotePackages = tempPackages;

        Log.d("DiagPackUpdManager", "The cache is empty and local filtering is used");
        ArrayList localPackages = new ArrayList();
        String culture=this.context.settings.state.productInfo.getUserProfile().getCulture();
        PackageCacheContract contract=CacheFactory.getCache(AppContextProvider.getContext(),culture);
        for (int i = 0; i < tempPackages.size(); i++) {
            UpdateSoftWithSecurity update=(UpdateSoftWithSecurity)tempPackages.get(i);
            String packageCode = update.CodeNo;
            DiagnosticPackageInfo localPackage =
                    ((AbstractPackageCache) contract).findPackage(culture,packageCode);
            boolean exists = false;

            if (localPackage != null) {
                // Both versions are lowercased, and a leading "v" is dropped from one side only
                // when the other lacks it, so local "v2.1" against remote "2.3" compares "2.1"
                // with "2.3".
                String version = localPackage.getVersionName().toLowerCase(Locale.ENGLISH);
                String versionRemote = update.Version.toLowerCase();

                if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(versionRemote)) {
                    if (version.startsWith("v")) {
                        if (!versionRemote.startsWith("v")) {
                            version = version.substring(1);
                        }
                    } else if (versionRemote.startsWith("v")) {
                        versionRemote = versionRemote.substring(1);
                    }

                    // If the comparison throws, or either version is empty, the package counts as
                    // needing an update because exists stays false.
                    int compared = -1;
                    try {
                        compared = DataUtils.compareVersions(version, versionRemote);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    if (compared >= 0) {
                        exists = true;
                    }
                }
            }

            if (exists) {
                continue;
            }

            localPackages.add(tempPackages.get(i));
        }

        // When nothing needs updating, the callbacks get whatever states already exist, and no
        // workers or downloads are started.
        if (localPackages.size() == 0) {
            if (this.remoteStates != null) {
                packageStates.addAll(this.remoteStates.values());
            }

            this.notifyStateListPrepared(packageStates);
        } else {
            // The counter restarts because completion in onStateProcessed is measured against the
            // size of this new map.
            this.processedCount.set(0);
            Map newStates = RemotePackageState.createAndInitFromRemotePackages(localPackages, this.sessionId);


            // Progress, error and timing fields are copied from existing states with the same
            // CodeNo, so a refresh in the middle of a run does not lose work already in flight.
            if (!CollectionUtils.isEmptyMap(remoteStates) && !CollectionUtils.isEmptyMap(newStates)) {
                Iterator entryIterator = newStates.entrySet().iterator();

                while (true) {
                    if (!entryIterator.hasNext()) {
                        break;
                    }

                    Object entry = entryIterator.next();
                    RemotePackageState remoteState = ((Map.Entry<String, RemotePackageState>) entry).getValue();
                    if (!this.remoteStates.containsKey(remoteState.remotePackage.CodeNo)) {
                        continue;
                    }

                    RemotePackageState localState = (RemotePackageState) remoteStates.get(remoteState.remotePackage.CodeNo);
                    remoteState.state = localState.state;
                    remoteState.progress = localState.progress;
                    remoteState.errorCode = localState.errorCode;
                    remoteState.partialUpdate = localState.partialUpdate;
                    remoteState.partialFilePath = localState.partialFilePath;
                    remoteState.partialUrl = localState.partialUrl;
                    remoteState.errorText = localState.errorText;
                    remoteState.index = localState.index;
                    remoteState.originVersion = localState.originVersion;
                    remoteState.startTime = localState.startTime;
                    remoteState.endTime = localState.endTime;
                }
            }

            this.remoteStates = newStates;
            packageStates.addAll(newStates.values());
            this.notifyStateListPrepared(packageStates);
            if (this.remoteStates != null && this.remoteStates.size() > 0) {
                running.set(true);
                if (this.executor == null) {
                    this.executor =
                            new ThreadPoolExecutor(5, 5, 5000L,
                                    TimeUnit.MICROSECONDS, new LinkedBlockingDeque(100),
                                    new ThreadPoolExecutor.CallerRunsPolicy());
                }

                // stateQueue is submitted on every refresh that has states, while
                // upgradeRecordRunnable is submitted only when it reports it is not running. The
                // queue is reopened here, since the last run's close() ends its loop.
                stateQueue.closed = false;
                this.executor.submit(stateQueue);
                if (!this.upgradeRecordRunnable.isRuning) {
                    executor.submit(this.upgradeRecordRunnable);
                }

                // The notification thread is a plain Thread rather than an executor task, and it
                // is started at most once until running is cleared.
                if (!(notifyThreadStarted.get())) {
                    notifyThreadStarted.set(true);
                    Runnable temp = new DownloadNotificationRunnable(this);
                    new Thread(temp).start();
                }

                // When the user profile allows automatic download and install, every pending
                // package is queued immediately.
                boolean autoInstall = this.context.settings.state.productInfo.getUserProfile().isAutoDownloadAndInstallAvailableNewPackages();
                if (autoInstall) {
                    this.downloadAllPending();
                }
            }

        }
    }

    /**
     * 准备下载诊断包
     *
     */
    public final void prepareDownload(RemotePackageState remotePackageState) {
        // 检查硬盘是否有足够空间

        boolean isChecked = false;
        // The free-space check runs only for state 0; states already downloading or installing
        // skip it.
        if (remotePackageState.getState() == 0) {
            File targetFile = new File(this.targetDir);
            String checkPath;
            // If the target directory does not exist yet, the space of its parent is measured
            // instead, and that directory is created if it is missing.
            if (!targetFile.exists()) {
                checkPath = targetFile.getParentFile().getPath();
            } else {
                checkPath = this.targetDir;
            }
            File checkDir = new File(checkPath);
            if (!checkDir.exists()) {
                checkDir.mkdirs();
            }
            long aviableMB;
            try {
                // StatFs reports bytes; a failure sets -1, and the check is skipped.
                aviableMB = new StatFs(checkPath).getAvailableBytes();
            } catch (Exception exception) {
                Log.d("File", "\u8ba1\u7b97\u7a7a\u95f4\u9519\u8bef:" + exception.getMessage());
                aviableMB = -1L;
            }
            // 不能计算空间时不做检查
            // The free space is compared in size unit 3 (1 B, 2 KB, 3 MB, 4 GB).
            final int unit = 3;
            if (aviableMB != -1L) {
                if (aviableMB <= 0L) {
                    aviableMB = 0L;
                } else if (unit != 1) {
                    if (unit == 2) {
                        aviableMB /= 1024L;
                    } else if (unit == 3) {
                        aviableMB = aviableMB / 1024L / 1024L;
                    } else if (unit == 4) {
                        aviableMB = aviableMB / 1024L / 1024L / 1024L;
                    } else {
                        aviableMB = aviableMB / 1024L / 1024L / 1024L / 1024L;
                    }
                }
                // The threshold is in MB after the conversion above: 40 MB free, which is 41943040
                // bytes, divides down to 40, which is below 50, so the state gets error 10154 and
                // no download is queued.
                if (aviableMB < 50) {
                    remotePackageState.setState((byte) 0);
                    remotePackageState.setProgress(0.0);
                    remotePackageState.setErrorCode(10154);
                    this.stateQueue.enqueue(remotePackageState);
                    isChecked = true;
                }
            }
        }

        if (isChecked) return;
        // An incremental download is attempted only when a local package exists and its version,
        // with any leading upper-case "V" removed, is listed in IncVersions, compared without
        // regard to case; otherwise the full package is downloaded.
        String culture=this.context.settings.state.productInfo.getUserProfile().getCulture();
        PackageCacheContract contract=CacheFactory.getCache(AppContextProvider.getContext(),culture);
        String packageCode = remotePackageState.getRemotePackage().CodeNo;
        DiagnosticPackageInfo localPackage =
                ((AbstractPackageCache) contract).findPackage(culture,packageCode);
        String[] incVersions = remotePackageState.remotePackage.IncVersions;
        String originVersion = "";
        if (localPackage != null) {
            originVersion = localPackage.getVersionName();
            if (!TextUtils.isEmpty(originVersion) && originVersion.startsWith("V")) {
                originVersion = originVersion.substring(1);
            }
        }else{
            originVersion = "";
        }

        if (localPackage == null || !CollectionUtils.containsIgnoreCase(originVersion, incVersions)) {
            this.downloadPackage(remotePackageState);
        } else {
            PartialUpdateParameter param = new PartialUpdateParameter();
            param.packageCode = remotePackageState.remotePackage.CodeNo;
            param.languageCode = remotePackageState.remotePackage.LanguageCode;
            param.originVersion = originVersion;
            param.destVersion = remotePackageState.getRemotePackage().Version;
            ArrayList paramList = new ArrayList();
            paramList.add(param);
            HashMap paramMap = new HashMap();
            paramMap.put("ParamList", paramList);
            // The request body has the form {"ParamList":[{packageCode, languageCode,
            // originVersion, destVersion}]}, with one entry for this package.
            String paramJson = JSON.toJSONString(paramMap);
            NetPadCloudUpgradeService partialWebClient =
                    new NetPadCloudUpgradeService(this.context.settings.state.productInfo.getModelProfile().getCloudUpgradeServiceUri());
            OperatingResult result = partialWebClient.getPartialPackage(paramJson);
            // Only a successful result with at least one entry is used, and only its first entry;
            // anything else falls back to a full download.
            if (result != null && result.ErrorCode == 0 &&
                    ((List<PartialUpdateResult>) result.Result).size() > 0) {
                remotePackageState.setState((byte) 1);
                String fileName = ((List<PartialUpdateResult>) result.Result).get(0).getName();
                String filePath = ((List<PartialUpdateResult>) result.Result).get(0).getUrl();
                // The URL and file name are joined with exactly one slash, so ".../pkg/" and
                // ".../pkg" both give ".../pkg/NAME".
                if (filePath.endsWith("/")) {
                    filePath = StringHelper.concat(
                            filePath, fileName);
                } else {
                    filePath = StringHelper.concatThree(filePath, "/", fileName);
                }

                DownloadParameter parameter = new DownloadParameter();
                parameter.setServiceName("downloadDiagnosisPackage");
                parameter.setUrls(new String[]{filePath});
                parameter.setTargetDir(this.targetDir);
                parameter.setShowProgress(true);
                parameter.setMd5s(new String[]{
                        ((List<PartialUpdateResult>) result.Result).get(0).getmD5()
                });
                parameter.setOriginVersion(((List<PartialUpdateResult>) result.Result).get(0).getOriginVersion());
                parameter.setDestVersion(((List<PartialUpdateResult>) result.Result).get(0).getDestVersion());
                parameter.setPartialUpdate(true);
                // Tags the download with the package code.
                parameter.setUserState(remotePackageState.remotePackage.CodeNo);
                FileUtils.ensureDirectory(parameter.getTargetDir());
                this.context.downloadServiceClient.enqueue(parameter);
            } else {
                this.downloadPackage(remotePackageState);
            }
        }
    }

    /**
     * 下载指定诊断包及其版本不一致的依赖包
     *
     */
    public final void downloadWithDependencies(String packageCode) {
        // Does nothing when no run is active or the code is empty.
        if (this.remoteStates != null && this.remoteStates.size() != 0 && !TextUtils.isEmpty(packageCode)) {
            RemotePackageState state = (RemotePackageState) this.remoteStates.get(packageCode);
            if (state == null) {
                // A code that has no state is reported as a new state with error 30104 that
                // carries only the CodeNo.
                RemotePackageState missingState = new RemotePackageState();
                missingState.setErrorCode(30104);
                this.context.packageMenu.getRootMenuNode();
                UpdateSoftWithSecurity security = new UpdateSoftWithSecurity();
                security.CodeNo = packageCode;
                missingState.setRemotePackage(security);
                this.stateQueue.enqueue(missingState);
            } else {
                this.prepareDownload(state);
                DiagnosticPackageMenuNode rootNode = this.context.packageMenu.getRootMenuNode();
                DiagnosticPackageInfo packageInfo = DiagnosticPackageMenuNode.findDiagnosticPackage(rootNode,
                        state.remotePackage.CodeNo);
                // A dependency is queued only if it has a remote state and is either missing from
                // the package menu or has a version string that is not exactly equal to the remote
                // version.
                if (packageInfo != null && packageInfo.getDependencies() != null) {
                    for (String dependency : packageInfo.getDependencies()) {
                        RemotePackageState dependencyState = (RemotePackageState) this.remoteStates.get(dependency);
                        DiagnosticPackageInfo dependencyInfo = DiagnosticPackageMenuNode.findDiagnosticPackage(rootNode, dependency);
                        if (dependencyState != null && (dependencyInfo == null || !dependencyInfo.getVersionName()
                                .equals(dependencyState.getRemotePackage().Version))) {
                            this.prepareDownload(dependencyState);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs prepareDownload for every state in the current run, calling DataUtils.sleepQuietly(2)
     * between packages.
     */
    public final void downloadAllPending() {
        if (this.remoteStates == null || this.remoteStates.size() == 0) {
            return;
        }

        Iterator iterator = remoteStates.values().iterator();
        while (iterator.hasNext()) {
            RemotePackageState state = (RemotePackageState) iterator.next();
            this.prepareDownload(state);
            DataUtils.sleepQuietly(2);
        }
    }

    /**
     * A full package lives at targetDir plus FileName, with a slash added when needed ("/data/pkg"
     * and "A.zip" give "/data/pkg/A.zip"); a partial package uses the partialFilePath stored on
     * the state.
     */
    public final String getPackageFilePath(RemotePackageState state) {
        String filePath = null;

        if (!state.partialUpdate) {
            if (this.targetDir.endsWith("/")) {
                filePath = this.targetDir + state.getRemotePackage().FileName;
            } else {
                filePath = this.targetDir + "/" + state.getRemotePackage().FileName;
            }
        } else {
            filePath = state.partialFilePath;
        }
        return filePath;
    }

    /**
     * 安装下载好的指定诊断包
     *
     */
    public final void installPackage(RemotePackageState state) {
        if (state == null) {
            return;
        }

        // Progress is raised to 100 because the download is complete by the time install is
        // requested.
        state.setState((byte) 2);
        if (state.getProgress() < 100.0) {
            state.setProgress(100.0);
        }

        DiagnosticPackageInfo runningPackage = null;
        // When the davm service is bound and is running this very package, the install is refused
        // with error 10151; onStateProcessed then marks the package done and keeps its file.
        if (context.settings.state.serviceAvailable) {//已经绑定davm服务
            runningPackage = this.context.davmDummyServiceClient.packageInfo;
            if (runningPackage != null && runningPackage.getApplicationId().equals(state.getRemotePackage().CodeNo)) {
                state.setErrorCode(10151);
                state.setErrorText("diagnosis program is running.");
                this.onStateProcessed(state);
                return;
            }
        } else {
            Log.d("DiagPackUpdManager", "davm service not available for check package running." + state.getRemotePackage().CodeNo);
        }
        Log.d("DiagPackUpdManager", ("request to install " + getPackageFilePath(state)));

        String filePath = this.getPackageFilePath(state);
        DiagnosticPackageManager packageManager = context.packageManager;
        DiagnosticPackageManager manager = packageManager;
        // The state is serialized to JSON as install user data, which records whether this is a
        // partial update.
        RemotePackageInfo infos = state.toInstallUserData(state.partialUpdate);
        manager.install(filePath, this.installKey, false, JSON.toJSONString(infos));
    }


    public final void downloadPackage(RemotePackageState state) {
        if (state == null) {
            return;
        }

        // A file measuring under 1.0 in getFileSizeIn unit 2 is deleted and treated as absent; a
        // larger one still has to pass isPathUsable.
        String filePath = this.getPackageFilePath(state);
        double size = FileUtils.getFileSizeIn(2, filePath);
        boolean fileExists = false;
        if (size >= 1.0) {
            fileExists = FileUtils.isPathUsable(filePath);
        } else {
            FileUtils.deleteFile(filePath);
        }

        if (!fileExists) {
            // A new download starts only from state 0 or 4, so a package already downloading is
            // not queued twice.
            if (state.getState() != 0 && state.getState() != 4) {
                return;
            }

            state.setState((byte) 1);
            DownloadParameter param = new DownloadParameter();
            param.setServiceName("downloadDiagnosisPackage");
            // The URL is FilePath and FileName joined directly, with no separator added.
            param.setUrls(new String[]{
                    state.getRemotePackage().FilePath + state.getRemotePackage().FileName
            });
            param.setTargetDir(this.targetDir);
            param.setShowProgress(true);
            param.setUserState(state.remotePackage.CodeNo);
            FileUtils.ensureDirectory(param.getTargetDir());
            param.setStrategyInfo(this.context.cloudService.strategyInfo);
            this.context.downloadServiceClient.enqueue(param);
        } else {
            // A usable file already on disk skips the download and goes straight to install.
            state.setState((byte) 2);
            this.stateQueue.enqueue(state);
            this.installPackage(state);
        }
    }

    /**
     * Handles only notifications for "downloadDiagnosisPackage" that carry a URL. START
     * notifications are dropped, STATE_RECORD is forwarded to the download scheduler, and every
     * other state goes to notificationHandler.
     */
    public final void onDownloadNotification(DownloadNotification info) {
        if (info == null || TextUtils.isEmpty(info.getUrl())){
            return;
        }
        boolean isDiagnosisPackage = "downloadDiagnosisPackage".equals(info.getServiceName());
        if (isDiagnosisPackage){
            String[] downloadLog = new String[2];
            downloadLog[0] = "START";
            downloadLog[1] = "STATE_RECORD";

            boolean isStateNotification = CollectionUtils.contains(info.getState(), downloadLog);
            if (!isStateNotification){
                this.notificationHandler.enqueue(info);
            }else {
                boolean isStateRecord = "STATE_RECORD".equals(info.getState());

                if (isStateRecord) {
                    DownloadLog log = info.getDownloadLog();
                    // Cases match DownloadState ordinals: 0 (create) sends message 10001, while
                    // 1 (update) and 2 (finish) send 10002. Reordering that enum changes which
                    // messages are sent.
                    switch (log.downloadState.ordinal()) {
                        case 0:
                            DownloadScheduler scheduler = context.downloadScheduler;
                            DownloadLog log1 = info.getDownloadLog();
                            // The scheduler is started on demand; if it still has no handler, the
                            // record is dropped.
                            if (!scheduler.running.get()) {
                                scheduler.start();
                            }
                            Handler handler = scheduler.getHandlerOrNull();
                            if (handler != null) {
                                Message message = handler.obtainMessage(10001);
                                message.obj = log1;
                                handler.sendMessageDelayed(message, 0L);
                            }

                            break;
                        case 1:
                        case 2:

                            DownloadScheduler downloadScheduler = context.downloadScheduler;
                            DownloadLog log2 = info.getDownloadLog();
                            if (!downloadScheduler.running.get()) {
                                downloadScheduler.start();
                            }
                            Handler handler2 = downloadScheduler.getHandlerOrNull();

                            if (handler2 != null) {
                                Message message = handler2.obtainMessage(10002);
                                message.obj = log2;
                                handler2.sendMessageDelayed(message, 0L);
                            }


                            break;
                        default:
                            break;
                    }


                }
            }
        }


    }

    /**
     * Clears all run state. With newSession, all downloads are also cancelled and a new session id
     * is drawn before the state is dropped.
     */
    public final void reset(boolean newSession) {
        if (newSession) {
            this.context.downloadServiceClient.call("draronex.download.cancelall", null, "cancel_invoke_id");
            this.sessionId = UUID.randomUUID().toString();
        }

        running.set(false);
        notifyThreadStarted.set(false);
        stateQueue.close();

        if (this.remoteStates != null) {
            this.remoteStates.clear();
            this.remoteStates = null;
        }

        if (this.remotePackages != null) {
            this.remotePackages = null;
        }

        synchronized (this.cacheLock) {
            if (this.stateCache != null) {
                stateCache.clear();
                stateCache = null;
            }
        }


        // With network available, a previous packageUpdater result that holds data and has an
        // error code of 0 or less triggers a new cloud check; otherwise the updater's session is
        // refreshed.
        if (newSession) {
            if (this.context.settings.state.networkAvailable) {
                OperatingResult result = this.context.packageUpdater.result;
                if (result != null && result.Result != null && result.ErrorCode <= 0)
                    this.context.cloudService.checkForUpdates();
                else
                    this.context.packageUpdater.refreshSession();
            }
        }
    }

    /**
     * 列表准备完成
     *
     */
    public final void notifyStateListPrepared(ArrayList states) {
        // Each callback receives the same list object in turn, and an exception from one callback
        // does not stop the rest.
        Iterator iterator = DiagnosticPackageUpdater.this.callbacks.iterator();
        while (iterator.hasNext()) {
            IDiagnosticPackageUpdaterManagerCallback callback = (IDiagnosticPackageUpdaterManagerCallback) iterator.next();
            try {
                callback.updaterStateListPrepared(states);
            } catch (Exception exception) {
                // 单个回调的异常不影响其他回调
            }
        }

    }

}
