/*
 * Runs the start sequence of the main activity. cleanAndStart removes leftover package files and
 * then either shows an error panel or queues a TaskRunnable with code 6 on the shared executor.
 * checkVciBins resets unsent diagnostic events and places VCI bin files into a local bins
 * directory, taken from external storage, bundled assets or an online list. The static checkUi
 * picks one UI package from external, embedded, installed and online sources and hands it to a
 * UiUpdater with a ProgressHandler. The managers are created on first use and cached in the page's
 * public fields, so later calls reuse them and the settings they captured.
 */
package animation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.fastjson.JSON;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.MultiRoleAdapter;
import com.peldatix.R;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.backup.diagnosis.event.DiagEventDatabase;
import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.VciCheckService;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.diagnostic.dpack.cache.PackageFileFilter;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.diagnostic.framework.SystemProperties;
import com.draronex.diagnostic.framework.ThreadPoolHolder;
import com.draronex.settings.AppState;
import com.draronex.settings.ClientConfigManager;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.StateTracker;
import com.draronex.settings.UIPackage;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VciProfileStore;

import app.download2.Downloader;
import app.download2.TransferException;
import app.files.FileUtils;
import app.files.DownloadFile;
import app.handler.MessageHandler;
import app.log.AppLog;
import startup.ProgressHandler;
import app.diagnosis.storage.DiagnosisPaths;
import app.diagnosis.storage.UiPaths;
import app.comm.channel.TaskRunnable;
import app.diagnosis.update.BinFileChecker;
import app.diagnosis.update.DiagnosisStorage;
import app.diagnosis.update.SettingsHolder;
import app.diagnosis.update.UiUpdateInfo;
import app.diagnosis.update.UiUpdater;
import R.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the retry, quit and network-settings buttons. Its public fields
 * hold the state that the start steps share.
 */
public final class StartPage implements View.OnClickListener{
    public DiagnosticApplication application;
    public MainActivity mainActivity;
    public AlertDialog dialog;
    public View rootView;
    public View bodyView;
    public ProgressBar progressBar;
    public AppCompatTextView titleText;
    public AppCompatTextView messageText;
    /**
     * Created on the first checkVciBins call. It points at the app's files dir plus "/bins", where
     * every bin source is copied.
     */
    public BinFileChecker binManager;
    /**
     * Created on the first checkVciBins call, holding application.settingsStore.
     */
    public SettingsHolder embeddedUpdater;
    public DiagnosisStorage coreUpdater;
    /**
     * Created on the first checkUi call. It fixes the UI directory and the temp unzip directory
     * used by every later check.
     */
    public UiUpdater uiManager;
    public View startButton;
    public SettingsDispatcher contextHolder;
    /**
     * Used by formatString when set. Otherwise mainActivity supplies strings.
     */
    public Context context;
    public MessageHandler helper;
    public View progressLayout;
    public AppCompatTextView progressText;
    public View messageLayout;
    public Object progressListener;
    public java.util.Timer progressTimer;
    public java.util.TimerTask timerTask;
    public Runnable timeoutRunnable;
    public Runnable finishRunnable;

    /**
     * Resolves a string resource with format args. It prefers context and falls back to
     * mainActivity, so at least one of them must be non-null.
     */
    public final String formatString(int res, Object...args){
        if(context != null){
            return context.getString(res,args);
        }
        return mainActivity.getString(res,args);
    }

    /**
     * Shows the abort panel after cleanAndStart removed leftovers. The user must press retry
     * before startup goes on.
     */
    public final void showErrorPanel(){
        if(rootView == null || rootView.findViewById(R.id.start_error) == null){
            // When the layout has no error panel there is nothing to show. The same task that a
            // clean start queues runs instead, so startup does not stall.
            TaskRunnable task = new TaskRunnable(this,6);
            ThreadPoolHolder.executor.execute(task);
            return;
        }
        rootView.findViewById(R.id.start_error).setVisibility(View.VISIBLE);
        if(rootView.findViewById(R.id.btnRetry) == null){
            TaskRunnable task = new TaskRunnable(this,6);
            ThreadPoolHolder.executor.execute(task);
            return;
        }
        // Does the same as the btnRetry case in onClick. setOnClickListener replaces any earlier
        // listener, so repeated error panels do not stack handlers.
        rootView.findViewById(R.id.btnRetry).setOnClickListener((v)->{
            startButton.setVisibility(View.INVISIBLE);
            cleanAndStart();
        });
        ((Button)rootView.findViewById(R.id.btnRetry)).setText(R.string.settings_multi_select_done_text);

        // The title and message are optional in the layout and are set only when present.
        if(rootView.findViewById(R.id.tvErrorTitle) !=null)
            ((AppCompatTextView)rootView.findViewById(R.id.tvErrorTitle)).setText(R.string.confirm_title_operation_abort);

        if(rootView.findViewById(R.id.tvErrorMgs) !=null)
            ((AppCompatTextView)rootView.findViewById(R.id.tvErrorMgs)).setText(R.string.clean_failed_try_again);
    }

    /** The privacy agreement was accepted: the start sequence begins. */
    public final void onAccepted(){
        // Accepting the agreement and pressing retry take the same path through cleanAndStart.
        cleanAndStart();
    }

    //复位未发送的诊断事件，然后依次检查外部、内置、在线的 VCI bin 文件
    public final void checkVciBins(){
        // The holder is built once from the application's settings store and reused by later
        // calls.
        if(embeddedUpdater == null){
            AppState sett = application.settingsStore;
            SettingsHolder updater = new SettingsHolder();
            updater.settings = sett;
            embeddedUpdater = updater;
        }
        SettingsHolder holder = embeddedUpdater;
        // The adapter carries a payload that is cast back to StartPage below. The bin checker and
        // progress callback belong to that page.
        MultiRoleAdapter adapter = new MultiRoleAdapter(this,8);
        ClientConfigManager.syncClientConfig(holder.settings, null);
        DiagEventDatabase eventDatabase = DiagEventDatabase.getInstance();
        SQLiteDatabase database = eventDatabase.getDatabase();
        // Starts at -1 so that a missing database or a failed update is logged as an error.
        // Otherwise update returns the number of rows moved from Sent = -1 to Sent = 0. For
        // example, three pending rows log "success. (3)", and zero rows still count as success.
        int updated = -1;
        if(database != null){
            try{
                String[] args = {"-1"};
                ContentValues values = new ContentValues();
                values.put("Sent", Integer.valueOf(0));
                updated = eventDatabase.getDatabase().update("EventsBasic", values, "Sent = ?", args);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        String holderTag = SettingsHolder.tag;
        if(updated < 0){
            AppLog.error("%s process unready diag event error.", holderTag);
        }
        else{
            AppLog.log("VERBOSE", true, "%s process unready diag event success. (%d)", holderTag, updated);
        }

        StartPage page = (StartPage) adapter.payload;
        if(page.binManager == null){
            AppState sett = page.application.settingsStore;
            BinFileChecker binManager = new BinFileChecker();
            binManager.settings = sett;
            // Bins live under the internal files dir. The directory is created up front so that
            // copies and downloads have a target.
            String dir = AppContextProvider.getContext().getFilesDir().getAbsolutePath() + "/bins";
            binManager.dir = dir;
            FileUtils.ensureDirectory(dir);
            page.binManager = binManager;
        }
        BinFileChecker checker = page.binManager;
        // The notifier is dismissed once on each normal exit: after external bins are moved, or
        // after the embedded and online checks.
        ProgressNotifier callback = new ProgressNotifier(page);

        StringBuilder builder = StringHelper.newBuilderFrom(AppContextProvider.getContext().getExternalFilesDir(null).getPath());
        String separator = File.separator;
        // The external source is getExternalFilesDir(null)/Diagnosis/vci.
        String externalVciDir = builder.append(separator).append("Diagnosis").append(separator).append("vci").toString();
        File vciDir = new File(externalVciDir);
        boolean exists = vciDir.exists();
        String tag = BinFileChecker.tag;
        String binDir = checker.dir;
        boolean hasExternalBins;
        // External bins take priority. When any are found, each one is moved into binDir, the
        // callback fires and the method returns, skipping the embedded and online checks. Because
        // copied sources are deleted, the next run falls through to the later checks.
        if(exists){
            Log.i(tag, "-----check external vci bin file start.");
            File[] files = vciDir.listFiles(new PackageFileFilter(5));
            hasExternalBins = files != null && files.length > 0;
            if(hasExternalBins){
                Log.i(tag, "-----check external vci bin file count: " + files.length);
                for(int index = 0; index < files.length; index++){
                    Log.i(tag, "-----check external vci bin update " + files[index].getName());
                    String sourcePath = files[index].getAbsolutePath();
                    String targetPath = StringHelper.newBuilderFrom(binDir).append(File.separator).append(files[index].getName()).toString();
                    // The target is deleted first so that no stale copy survives. The source is
                    // deleted only when the copy exists with the same length: a 1024-byte source
                    // copied as 512 bytes stays in place for the next run.
                    FileUtils.deleteFile(targetPath);
                    FileUtils.copyFile(sourcePath, targetPath);
                    File copiedFile = new File(targetPath);
                    if(copiedFile.exists() && copiedFile.length() == files[index].length()){
                        FileUtils.deleteFile(sourcePath);
                    }
                }
                callback.dismiss();
            }
            Log.i(tag, "-----check external vci bin file completed.");
        }
        else{
            hasExternalBins = false;
        }
        if(hasExternalBins){
            return;
        }

        // Reached only when no external bins were found. Each asset at the root that isBinFile
        // accepts is copied into binDir under its base name.
        AssetManager assets = AppContextProvider.getContext().getResources().getAssets();
        try{
            Log.i(tag, "-----check embedded vci bin file start.");
            String[] assetNames = assets.list("");
            if(assetNames != null && assetNames.length != 0){
                Log.i(tag, "-----check embedded vci bin file count: " + assetNames.length);
                for(int index = 0; index < assetNames.length; index++){
                    if(checker.isBinFile(assetNames[index])){
                        Log.i(tag, "-----check embedded vci bin update " + assetNames[index]);
                        String assetName = assetNames[index];
                        FileUtils.copyAssetToFile(assets, assetName, binDir, new File(assetName).getName());
                    }
                }
            }
            Log.i(tag, "-----check embedded vci bin file completed.");
        }
        catch(Exception e){
            e.printStackTrace();
        }

        AppState state = checker.settings;
        // The online check needs both a settings object and a network flag. Without them only the
        // embedded copies remain.
        if(state != null && state.networkAvailable){
            Log.i(tag, "-----check online vci bin file start.");
            String vciCheckingVerUri = state.productInfo.getModelProfile().getVciCheckingVerUri();
            OperatingResult result = new VciCheckService(vciCheckingVerUri).getVciVersions();
            // The server list is stored as the VCI profile before any download starts, even if the
            // downloads later fail.
            if(result != null && result.ErrorCode == 0){
                Object configs = result.Result;
                if(configs != null && ((List) configs).size() > 0){
                    VCIProfile profile = new VCIProfile();
                    profile.setVciConfigs((List) result.Result);
                    VciProfileStore.saveVciProfile(profile);
                    Log.i(tag, "-----check online vci bin file count: " + ((List) result.Result).size());
                    for(int index = 0; index < ((List) result.Result).size(); index++){
                        // The network flag is read again for each entry, so losing the network
                        // mid-loop skips the remaining entries.
                        if(!state.networkAvailable){
                            continue;
                        }
                        VCIVersionResult.BinsInfo info = (VCIVersionResult.BinsInfo) ((List) result.Result).get(index);
                        String fileName = DownloadFile.fileNameFromUrl(info.getUrl());
                        String binPath = StringHelper.appendStringString(StringHelper.newBuilderFrom(binDir), File.separator, fileName);
                        File binFile = new File(binPath);
                        boolean binExists = binFile.exists();
                        // A bin is fetched when it is missing or when its MD5 differs from the
                        // listed one, compared case-insensitively.
                        boolean needsUpdate = !binExists;
                        if(binExists){
                            needsUpdate = !FileUtils.fileMd5(binFile, 4096).equalsIgnoreCase(info.getMd5());
                        }
                        if(!needsUpdate){
                            continue;
                        }
                        String message = "-----check online vci bin update " + fileName + ", time 1";
                        Log.i(tag, message);
                        int attempts = 0;
                        boolean downloaded = false;
                        // Up to three attempts. Each download counts once, and a missing file, an
                        // MD5 mismatch or a TransferException moves on to the next attempt. If the
                        // network flag is false, the loop breaks with downloaded false. For
                        // example, a mismatch, then a transfer error, then a matching file ends
                        // with downloaded true on attempt 3.
                        while(attempts < 3){
                            try{
                                if(!state.networkAvailable){
                                    downloaded = false;
                                }
                                else{
                                    attempts++;
                                    Downloader.download(info.getUrl(), binPath, null);
                                    File downloadedFile = new File(binPath);
                                    if(!downloadedFile.exists()){
                                        continue;
                                    }
                                    downloaded = FileUtils.fileMd5(downloadedFile, 4096).equalsIgnoreCase(info.getMd5());
                                    if(!downloaded){
                                        Log.i(tag, message + " error, md5 different.");
                                        continue;
                                    }
                                }
                            }
                            catch(TransferException e){
                                e.printStackTrace();
                                continue;
                            }
                            break;
                        }
                        if(!downloaded){
                            // 下载失败时恢复为内置版本
                            Log.i(tag, message + " error, restore to embedded version.");
                            // The failed or partial file is removed first. Only an asset whose
                            // name matches exactly and passes isBinFile is copied back. With no
                            // such asset, the bin stays absent.
                            FileUtils.deleteFile(binPath);
                            AssetManager embeddedAssets = AppContextProvider.getContext().getResources().getAssets();
                            String[] assetNames;
                            try{
                                assetNames = embeddedAssets.list("");
                            }
                            catch(Exception e){
                                e.printStackTrace();
                                assetNames = null;
                            }
                            if(assetNames != null && assetNames.length != 0){
                                for(int assetIndex = 0; assetIndex < assetNames.length; assetIndex++){
                                    if(assetNames[assetIndex].equals(fileName) && checker.isBinFile(fileName)){
                                        FileUtils.copyAssetToFile(embeddedAssets, fileName, binDir, fileName);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Log.i(tag, "-----check online vci bin file completed.");
        }
        // Also reached when the network is off or the server list is empty or an error.
        callback.dismiss();
    }

    public final void cleanAndStart(){
        Activity activity = mainActivity;
        // The application and its settings get the activity before any file work, because the
        // later start steps read them.
        application = (DiagnosticApplication) activity.getApplication();
        application.settings.activity = activity;
        try{
            String datadir = DiagnosisPaths.draronexDir(activity);
            File dir = new File(datadir);
            if(dir.exists()){
                // Files that match PackageFileFilter with mode 3 in the data dir are leftovers.
                // Each one is deleted, along with the package directory its name points to.
                File[] files = dir.listFiles(new PackageFileFilter(3));
                if (!CollectionUtils.isEmptyArray(files)) {
                    for (File file : files) {
                        String tmpStr = file.getName();
                        boolean delete = FileUtils.deleteFile(file.getPath());
                        Log.d("StartPage", "File: " + file.getPath() + ", Delete: " + delete);
                        if(TextUtils.isEmpty(tmpStr)){
                            continue;
                        }
                        // The name is split on single backslashes, and the first three parts form
                        // a path under datadir. For example, "Brand\Model\V1\x" deletes
                        // datadir/Brand/Model/V1. Names with fewer than three parts only lose the
                        // file itself.
                        String[] infoArr = tmpStr.split("\\\\");
                        if(infoArr.length < 3){
                            continue;
                        }
                        tmpStr = infoArr[0] + File.separator + infoArr[1] + File.separator + infoArr[2];
                        delete = FileUtils.deleteDirectory(datadir + File.separator + tmpStr);
                        Log.d("StartPage", "Package: " + tmpStr + ", Delete: " + delete);
                    }
                    // Any leftover found stops startup at the error panel, even when every delete
                    // succeeded. A retry runs this method again and usually finds nothing, so it
                    // proceeds.
                    showErrorPanel();
                    return;
                }
            }
        }
        catch(Exception e){
            // An exception while cleaning is only logged, and startup continues as if nothing was
            // found.
            e.printStackTrace();
        }
        // Reached when the data dir is missing or holds no matching files.
        TaskRunnable task = new TaskRunnable(this,6);
        ThreadPoolHolder.executor.execute(task);
    }

    /**
     * fromLauncher forces the embedded UI. Otherwise an external zip wins outright, and if there
     * is none, the highest version among embedded, installed and online is applied unless it
     * matches the installed one.
     */
    public static void checkUi(StartPage page, boolean fromLauncher){
        UiUpdateInfo latest = null;
        if(page.uiManager == null){
            AppState sett = page.application.settingsStore;
            UiUpdater games = new UiUpdater();
            games.settings = sett;
            String dir = UiPaths.uiDir(AppContextProvider.getContext());
            games.uiDir = new File(dir);
            games.tempDir = new File(dir, "checkUI.unzip");
            // A leftover checkUI.unzip removes the whole UI directory. The following branch then
            // recreates it empty.
            if(games.tempDir.exists()){
                FileUtils.deleteDirectory(dir);
            }
            if(!games.uiDir.exists()) {
                FileUtils.ensureDirectory(dir);
            }
            else {
                // 删除旧 zip 格式 UI 包
                try {
                    // Failures while clearing old zip and temp files are swallowed, so the check
                    // continues.
                    File[] oldUIZips = FileUtils.listFilesMatching(dir, null, ".zip");
                    for (File oldUIZip : oldUIZips) {
                        oldUIZip.delete();
                    }

                    // 清除旧 zip 转换过程中的缓存
                    File[] tempFiles = FileUtils.listFilesMatching(dir, null, ".temp");
                    for (File tempFile : tempFiles) {
                        tempFile.delete();
                    }
                } catch (Exception e) {
                }
            }
            page.uiManager = games;
            // The plugin core is static and built only once per process. The device scan starts
            // only on activated devices. Because this sits inside the first-use block, it runs
            // only on a page's first checkUi call.
            if(DiagnosticApplicationPlugin.applicationContext == null) {
                Log.d("PluginCore","initApplicationContext>>>>>>>>>>>>>>>>>>>");
                StateTracker mSettings = page.application.settings;
                DiagnosticApplicationPlugin.applicationContext = new AppCore(mSettings);
                DiagnosticApplicationPlugin.applicationContext.initialize();
                if (DeviceCompat.isActivated(DiagnosticApplicationPlugin.applicationContext.context)){
                    DiagnosticApplicationPlugin.applicationContext.device.startScan();
                }
            }
        }
        UiUpdater updater = page.uiManager;
        // The handler is told the page and the mode, so progress and completion reach this page.
        ProgressHandler progress = new ProgressHandler();
        progress.page = page;
        progress.fromLauncher = fromLauncher;
        String tag = UiUpdater.tag;
        if(fromLauncher){
            // The embedded UI is applied unconditionally and passed to update even when it is
            // null.
            UiUpdateInfo uiUpdateInfo = UiUpdater.getEmbeddedUi();
            if (uiUpdateInfo != null) {
                Log.i(tag, "restoring embedded ui " + uiUpdateInfo.name);
            }
            updater.update(uiUpdateInfo, progress);
            return;
        }

        // 在线UI、内置UI、已下载UI等多源决策
        String externalDir = UiPaths.externalUiDir(AppContextProvider.getContext());
        UiUpdateInfo externalUi = null;
        if(StringHelper.fileExists(externalDir)){
            File[] files = FileUtils.listFilesMatching(externalDir, null, "zip");
            if(files != null && files.length != 0){
                externalUi = new UiUpdateInfo(2);
                if(files.length == 1){
                    externalUi.name = files[0].getName();
                    externalUi.path = files[0].getAbsolutePath();
                }
                else{
                    for(File file : files){
                        // With several external zips, the one with the highest version wins. The
                        // first file is always taken because the name starts empty.
                        if(TextUtils.isEmpty(externalUi.name) || compareUiVersions(externalUi.name, file.getName()) < 0){
                            externalUi.name = file.getName();
                            externalUi.path = file.getAbsolutePath();
                        }
                    }
                }
            }
        }
        // An external zip is applied without comparing it to the installed or online versions.
        if(externalUi != null){
            Log.i(tag, "external ui exist, " + externalUi.name);
            updater.update(externalUi, progress);
            return;
        }

        // The order embedded, installed, online matters: on a version tie, the earlier candidate
        // is kept.
        ArrayList<UiUpdateInfo> candidates = new ArrayList<>();
        UiUpdateInfo embeddedUi = UiUpdater.getEmbeddedUi();
        if(embeddedUi != null){
            Log.i(tag, "embedded ui " + embeddedUi.name);
            candidates.add(embeddedUi);
        }

        String installedDir = UiPaths.latestChildDir(updater.uiDir.getAbsolutePath());
        UiUpdateInfo installedUi = null;
        if(!TextUtils.isEmpty(installedDir)){
            // The installed package is read from manifest.json in the newest child directory. A
            // manifest that is missing, empty or unparseable leaves no installed candidate.
            String manifestPath = installedDir.endsWith("/") ? installedDir.concat("manifest.json") : installedDir.concat("/manifest.json");
            File manifest = new File(manifestPath);
            if(manifest.exists()){
                String json = FileUtils.readText(manifest, "UTF-8");
                if(!TextUtils.isEmpty(json)){
                    try{
                        UIPackage uiPackage = JSON.parseObject(json, UIPackage.class);
                        if(uiPackage != null){
                            installedUi = new UiUpdateInfo(3);
                            // The name is built in the same "embededui_V<ver>_C10.zip" form as the
                            // others so that compareUiVersions can rank it. The path is a
                            // directory, not a zip.
                            installedUi.name = "embededui_V" + uiPackage.getVersionName() + "_C10.zip";
                            installedUi.path = installedDir;
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        installedUi = null;
                    }
                }
            }
        }
        if(installedUi != null){
            Log.i(tag, "installed ui " + installedUi.name);
            candidates.add(installedUi);
        }

        AppState state = updater.settings;
        UiUpdateInfo onlineUi = null;
        if(state.networkAvailable){
            CheckUIParameter parameter = new CheckUIParameter();
            parameter.sno = DeviceCompat.getSerialNo(AppContextProvider.getContext());
            // Device mode 3 reads the model from the device itself. Other modes use the model in
            // the user profile.
            if(DeviceCompat.getDeviceMode(AppContextProvider.getContext()) == 3){
                parameter.model = DeviceCompat.getModel(AppContextProvider.getContext());
            }
            else{
                parameter.model = state.productInfo.getUserProfile().getModel();
            }
            parameter.hwid = DeviceCompat.getMacAddress();
            parameter.osv = SystemProperties.get("ro.product.version");
            parameter.characters = DeviceCompat.getCharacters(AppContextProvider.getContext());
            String cloudCheckUIUri = state.productInfo.getModelProfile().getCloudCheckUIUri();
            StateResult result = new UICloudService(cloudCheckUIUri).checkUI(parameter);
            // An online candidate needs result code 0 and a non-empty version. Its path is the
            // download URL.
            if(result != null && result.code == 0){
                Object data = result.data;
                if(data != null && !TextUtils.isEmpty(((UIVersionModel) data).ver)){
                    onlineUi = new UiUpdateInfo(4);
                    onlineUi.name = StringHelper.concatThree("embededui_V", ((UIVersionModel) result.data).ver, "_C10.zip");
                    onlineUi.path = ((UIVersionModel) result.data).url;
                }
            }
        }
        if(onlineUi != null){
            Log.i(tag, "online ui " + onlineUi.name);
            candidates.add(onlineUi);
        }

        // 取名称最大的版本
        if(candidates.size() != 0){
            // A single candidate is taken as is, even if its name is null.
            if(candidates.size() == 1){
                latest = candidates.get(0);
            }
            else{
                for(UiUpdateInfo candidate : candidates){
                    if(latest != null){
                        String candidateName = candidate.name;
                        if(candidateName == null){
                            continue;
                        }
                        String latestName = latest.name;
                        // A candidate replaces the current pick only when its version is strictly
                        // higher. On a tie the earlier one is kept, so the order embedded,
                        // installed, online decides ties. Numeric version parts compare as
                        // numbers: "embededui_V1.10_C10.zip" sorts above "embededui_V1.9_C10.zip".
                        if(latestName == null || compareUiVersions(latestName, candidateName) >= 0){
                            continue;
                        }
                    }
                    latest = candidate;
                }
            }
        }
        // The names are compared case-insensitively. For example, installed V2.1 and online V2.1
        // tie, the installed one is kept, the names match, and onFinished runs without an update.
        // Online V2.2 would be passed to update instead. With no candidates at all, update
        // receives null.
        if(latest != null && installedUi != null && latest.name.compareToIgnoreCase(installedUi.name) == 0){
            Log.i(tag, "latest ui no update required, " + latest.name);
            progress.onFinished();
        }
        else{
            updater.update(latest, progress);
        }
    }

    /**
     * Strips everything up to the first "_V" and a trailing "_C<digits>.zip", then compares the
     * dot-separated parts in order. Missing parts count as "0". All-digit parts compare as
     * BigInteger, so long runs cannot overflow, and other parts compare as case-insensitive text.
     * For example, "x_V1.2_C10.zip" against "x_V1.2.1_C10.zip" compares 0 with 1 and returns a
     * negative value.
     */
    private static int compareUiVersions(String a, String b){
        String[] pa = a.replaceAll("(?i)^.*?_V|_C\\d+\\.zip$", "").split("\\.");
        String[] pb = b.replaceAll("(?i)^.*?_V|_C\\d+\\.zip$", "").split("\\.");
        for(int i = 0; i < Math.max(pa.length, pb.length); i++){
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c = x.matches("\\d+") && y.matches("\\d+")
                    ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y))
                    : x.compareToIgnoreCase(y);
            if(c != 0){
                return c;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View clickView) {
        int btnId = clickView.getId();
        // Ids other than the three buttons are ignored.
        switch (btnId){
            case R.id.btnRetry:
                // The start button is hidden before cleanAndStart runs again, as in the retry
                // listener set by showErrorPanel.
                startButton.setVisibility(View.INVISIBLE);
                cleanAndStart();
                break;
            case R.id.btnQuit:
                mainActivity.forceFinish();
                break;
            case R.id.btnSetNetwork:
                // The new-task flag lets the Wi-Fi settings screen open as its own task.
                mainActivity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                break;
        }
    }
}
