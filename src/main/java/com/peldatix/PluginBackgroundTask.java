/*
 * Runs one of several background jobs for DiagnosticApplicationPlugin, chosen by index, and most
 * report back to JavaScript through the plugin's retResult. Index 0 refreshes the local package
 * cache and channel state. Index 1 does startup work: sync, remote database version checks, PDF
 * cleanup and a one-time Bluetooth VCI detection. Index 2 counts and installs local package files.
 * Index 3 builds the upgrade list or refreshes the update session. Index 4 starts a virtual VIN
 * scan package. Any other index opens an image picker. All of them work on the shared
 * DiagnosticApplicationPlugin.applicationContext.
 */
package com.peldatix;

import android.content.Intent;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.RemotePackageState;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import bluetooth.BleVciHelper;
import app.plugin.SessionManager;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticAppHelper;
import com.draronex.appcore.DiagnosticPackageUpdater;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.diagnosis.DiagnosisController;
import com.draronex.diagnostic.dpack.cache.AbstractPackageCache;
import com.draronex.diagnostic.dpack.cache.PackageCacheContract;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.NumberUtils;
import com.draronex.settings.SettingsStore;
import app.diag.LocalPackageCache;
import R.StringHelper;
import app.files.FileUtils;
import app.filters.TypedFileFilter;
import app.install.CacheFactory;
import app.remote.RemotePackageInfo;
import app.diagnosis.storage.DiagnosisPaths;
import app.diagnosis.storage.PdfPaths;
import app.comm.channel.BluetoothVciChannel;
import vci.detect.VciDetector;
import app.comm.channel.VciManager;

/**
 * The index picks the job; pluginRef is the plugin through which results and events are sent.
 */
public final class PluginBackgroundTask implements Runnable {

    public final int index;
    public final DiagnosticApplicationPlugin pluginRef;

    public PluginBackgroundTask(DiagnosticApplicationPlugin plugin, int procIndex) {
        this.index = procIndex;
        this.pluginRef = plugin;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                // A null or empty culture skips the cache update, but refreshChanneState still
                // runs.
                String currentCulture = DiagnosticApplicationPlugin.applicationContext.packageLoader.getCulture();
                boolean isCultureEmpty = TextUtils.isEmpty(currentCulture);
                DiagnosticApplicationPlugin thisRef = this.pluginRef;
                if (!isCultureEmpty) {
                    thisRef.postLocalPackageCacheUpdated(currentCulture);
                }

                thisRef.refreshChanneState();
                return;

            case 1:
                DiagnosticAppHelper.sendRepelTaskBroadcast(DiagnosticApplicationPlugin.applicationContext.context);

                DiagnosticApplicationPlugin.applicationContext.dataSync.sync();

                // The remote version checks run only when the network flag is set; otherwise they
                // are skipped, with no retry here.
                if (DiagnosticApplicationPlugin.applicationContext.settings.state.networkAvailable) {
                    Log.d("PluginCore", "start to check new version of vin database remote.");
                    DiagnosticApplicationPlugin.applicationContext.vinDatabase.checkRemoteVersion();

                    Log.d("PluginCore", "start to check new version of vehicle database remote.");
                    DiagnosticApplicationPlugin.applicationContext.vehicleDatabase.checkRemoteVersion();
                }

                // The PDF directory is resolved from the Cordova activity and deleted on each run
                // of this job.
                FileUtils.deleteDirectory(PdfPaths.pdfDir(this.pluginRef.myCordova.getActivity()));

                // detect the presence of bluetooth device
                VciDetector detector = DiagnosticApplicationPlugin.applicationContext.vciDetector;
                BluetoothVciChannel bleVciChannel = null;
                // This task's check of running and paused, and the channel creation, happen
                // under the detector's monitor.
                synchronized (detector) {
                    // Detection runs only when the detector is running and not paused.
                    // waitForDetecting is called before checking for Bluetooth support, and the
                    // new channel is stored under key 2, the same key used to read typeNames.
                    if (detector.running.get()) {
                        if (!detector.paused.get()) {
                            Log.d("VCIDetector", "start detect bt once...");
                            detector.waitForDetecting();
                            // 检查蓝牙VCI是否支持
                            if (detector.supportsBluetooth()) {
                                Log.d("VCIDetector", "do bt vci detect for once request...");
                                String name = (String) detector.typeNames.get(2);
                                bleVciChannel = detector.createBtChannel();
                                detector.updateChannel(bleVciChannel, 2);
                            }
                        }
                    }
                }

                // This check runs outside the lock. A repeated detection is scheduled only when no
                // channel was created in this run and the detector still runs, not paused.
                if (bleVciChannel == null && detector.running.get() && !detector.paused.get()) {
                    // 启动安排新的任务周期性地执行bt VCI检测
                    detector.scheduleDetect(5000);
                }
                return;

            case 2:
                LocalPackageFinder localPackageFinder = new LocalPackageFinder();
                int numberOfLocalPackages = 0;
                // A null localDir, or a listing that returns null, leaves the count at 0.
                if (localPackageFinder.localDir != null) {
                    File[] packageFiles = null;
                    if (localPackageFinder.localDir != null) {
                        packageFiles = localPackageFinder.localDir.listFiles(new TypedFileFilter(1));
                    }

                    if (packageFiles != null) {
                        numberOfLocalPackages = packageFiles.length;
                    }
                }

                Log.d("LocalPackInstaller", "local package num:" + numberOfLocalPackages);

                // The count event is sent only when an event callback is set, but installation
                // below goes ahead either way.
                if (this.pluginRef.eventCallbackContext != null) {
                    JavascriptEvent javascriptEvent = StringHelper.newJavascriptEvent("LOCAL_PACKAGE_NUM");
                    javascriptEvent.setData(numberOfLocalPackages);
                    javascriptEvent.setFrom("LocalPackageInstaller");
                    this.pluginRef.retResult(javascriptEvent.toString(), true);
                }

                if (numberOfLocalPackages > 0) {
                    AppCore appContext = DiagnosticApplicationPlugin.applicationContext;
                    String draronexDir = DiagnosisPaths.draronexDir(appContext.context);
                    File localDir = localPackageFinder.localDir;
                    File[] files = null;
                    // The directory is listed a second time, so files added or removed since the
                    // first listing change what is installed, not the count already sent.
                    if (localDir != null) {
                        if (localDir != null) {
                            files = localDir.listFiles(new TypedFileFilter(1));
                        }

                        if (files != null && files.length > 0) {
                            // Waits for the service in 500 ms steps. retry starts at 10 and drops
                            // after each sleep, so the loop stops after at most 10 sleeps, about 5
                            // s. An interrupt is ignored and still counts as a step.
                            for (int retry = 10; !appContext.settings.state.serviceAvailable; ) {
                                try {
                                    Log.d("LocalPackInstaller", "waiting for dpack service available...");
                                    Thread.sleep(500L);
                                } catch (InterruptedException e) {
                                }
                                if (--retry <= 0) {
                                    Log.d("LocalPackInstaller", "dpack service still not available after wait 10 times!");
                                    break;
                                }
                            }
                            // The flag is checked again because the loop can also end by running
                            // out of retries; installation runs only if the service became
                            // available.
                            if (appContext.settings.state.serviceAvailable) {
                                for (File file : files) {
                                    Log.d("LocalPackInstaller", "start to install local package " + file.getName());
                                    // the package's code and version from its name (CODE_Vx.yy.zip), in the current culture
                                    String name = file.getName().substring(0, file.getName().length() - 4);
                                    int v = name.lastIndexOf("_V");
                                    RemotePackageInfo info = new RemotePackageInfo();
                                    info.CodeNo = v > 0 ? name.substring(0, v) : name;
                                    info.Version = info.DestVersion = v > 0 ? name.substring(v + 2) : "";
                                    info.LanguageCode = appContext.settings.state.productInfo.getUserProfile().getCulture();
                                    // DestVersion gets the same value as Version, and the package
                                    // info is passed to install as JSON.
                                    appContext.packageManager.install(file.getAbsolutePath(), draronexDir, false, JSON.toJSONString(info));
                                }
                                LocalPackageCache local = appContext.packageLoader;
                                // The message is posted only while packageLoader is running; the
                                // job ends either way.
                                if (!local.running.get()) {
                                    return;
                                }
                                final Message message = local.handler.obtainMessage(1991);
                                local.handler.sendMessage(message);
                                return;
                            } else {
                                Log.d("LocalPackInstaller", "dpack service still not available after wait 10 times!");
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;

            case 3:
                AppCore appContext = DiagnosticApplicationPlugin.applicationContext;
                boolean connected = appContext.settings.state.networkAvailable;  // 云服务是否连接正常
                DiagnosticPackageUpdater updater = appContext.updater;    // 诊断升级帮助类

                // 底层资源是否已经加载完成
                String preCulture = updater.context.settings.state.productInfo.getUserProfile().getPreCulture();
                // Loading counts as finished only when preCulture is non-empty, equals the current
                // culture and the updater is running; for example preCulture "en" with culture
                // "fr" gives false.
                boolean loadFinished = (TextUtils.isEmpty(preCulture) || !TextUtils.equals(preCulture, updater.context.settings.state.productInfo.getUserProfile().getCulture()))
                        ? false
                        : updater.running.get();

                // The upgrade list is built only when loading has finished, the updater is
                // inactive and the network flag is set.
                if (loadFinished && !updater.active && connected) {
                    // 底层资源已加载完毕且升级帮助类处于非激活状态，处理车型升级情况
                    ArrayList<RemotePackageState> list = new ArrayList<>();
                    Map remoteStates = updater.remoteStates;

                    if (remoteStates != null && remoteStates.size() > 0) {
                        Collection c = updater.remoteStates.values();
                        for (Iterator iterator = c.iterator(); iterator.hasNext(); ) {
                            RemotePackageState packageState = (RemotePackageState) iterator.next();
                            // A package with error code 0 and state 3 is kept only if it is
                            // installed locally and either the local version is not numeric or
                            // compareVersions returns 1 for the remote version against the local
                            // one. When kept, it is reset to state 0. Example: local "V1.02" and
                            // remote "V1.10" are compared as "1.02" and "1.10". A package not
                            // found locally is dropped.
                            if (packageState.errorCode == 0 && packageState.state == 3) {
                                if (packageState.errorCode == 0 && packageState.state == 3) {
                                    String culture = updater.context.settings.state.productInfo.getUserProfile().getCulture();
                                    PackageCacheContract cache = CacheFactory.getCache(AppContextProvider.get(), culture);
                                    String codeNo = packageState.getRemotePackage().CodeNo;
                                    DiagnosticPackageInfo packageInfo = ((AbstractPackageCache) cache).findPackage(culture, codeNo);
                                    if (packageInfo != null) {
                                        String versionName = packageInfo.getVersionName();
                                        if (versionName.startsWith("V")) {
                                            versionName = versionName.substring(1);
                                        }

                                        String versionName1 = packageState.getRemotePackage().Version;
                                        if (versionName1.startsWith("V")) {
                                            versionName1 = versionName1.substring(1);
                                        }

                                        if (!NumberUtils.isNumeric(versionName) || DataUtils.compareVersions(versionName1, versionName) == 1) {
                                            packageState.setErrorCode(0);
                                            packageState.setState((byte) 0);
                                            list.add(packageState);
                                        }
                                    }
                                }
                                continue;
                            }
                            // Every other package is listed, and an error code of 30002 is cleared
                            // to 0 first.
                            if (packageState.getErrorCode() == 30002) {
                                packageState.setErrorCode(0);
                            }
                            list.add(packageState);
                        }
                    }
                    // 打包所有车型数据，通知到前端
                    String listString = RemotePackageState.toArrayString(list);
                    JavascriptEvent<Object> javascriptEvent = new JavascriptEvent();
                    javascriptEvent.setCode("UPGRADE_LIST_PREPARED");
                    javascriptEvent.setData(listString);
                    javascriptEvent.setFrom("DiagnosticPackageUpdaterManager");
                    this.pluginRef.retResult(javascriptEvent.toStringJson(), true);
                    return;
                }

                // 处理底层资源未准备完成的情况
                if (!connected) {
                    // Reached when the upgrade list could not be built; with no network, error
                    // 20001 is reported for checkDiagnosticPackage.
                    this.pluginRef.updateReturn("checkDiagnosticPackage", "LOAD_DIAGNOSIS_PACKAGE_RESULT", 20001, "ERR_CLOUD_CONNECTION_LOST");
                    return;
                }

                SessionManager session = appContext.packageUpdater;
                OperatingResult result = session.result;

                // A non-null Result with ErrorCode of 0 or less counts as a usable session. The
                // heartbeat is scheduled, the updater marked inactive and the list asked for again
                // (as a new login asks for it). Any other outcome refreshes the session.
                if (result != null && result.Result != null && result.ErrorCode <= 0) {
                    appContext.davmHost.scheduleHeartbeat();
                    DiagnosticApplicationPlugin.applicationContext.updater.active = false;
                    appContext.diagnosticUpdater.requestUpdate();
                } else {
                    // 更新session
                    session.refreshSession();
                }

                return;

            case 4:
                DiagnosticRunner diagnosticRunner = DiagnosticApplicationPlugin.applicationContext.diagnosisRunner;
                int returnResult = 0;

                // Describes a virtual VIN scan package with fixed values. The package is stored in
                // the diagnosis state before buildVciIfNecessary, so the later runPackage call and
                // the end message both use it.
                DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
                packageInfo.setApplicationId("LXH_VINSCAN");
                packageInfo.setDescription("This is a virtual package for scanning vin of vehicle.");
                SettingsStore settings = diagnosticRunner.settings;
                packageInfo.setSelectedCulture(settings.getUserProfile().getCulture());
                packageInfo.setSchema("SchemaV1");
                packageInfo.setVersionCode(1);
                packageInfo.setVersionName("V1.0.0");
                packageInfo.setText("VINSCAN");
                DiagnosisController state = diagnosticRunner.diagnosisState;
                state.packageName = "VINSCAN";
                state.packageInfo = packageInfo;

                diagnosticRunner.buildVciIfNecessary(packageInfo);
                VciManager vciManager = diagnosticRunner.vciManager;
                // With no current device, BleVciHelper.prepare is called whichever way getBleVCI
                // answers, and runPackage is skipped, so returnResult stays 0.
                if (vciManager.currentDevice == null) {
                    Log.e("DiagnosticRunner", ">>>>>>>>>>>>this.vci.getChannel() == null");
                    if (settings.getModelProfile().getBleVCI()) {
                        BleVciHelper.prepare();
                    } else {
                        BleVciHelper.prepare();
                    }
                } else {
                    returnResult = diagnosticRunner.runPackage(state.packageInfo) ? 1 : 0;
                }

                // The device is checked again after prepare. If it is still missing, an end
                // message with error 10111 is dispatched, but only when the diagnosis state has an
                // AppCore.
                if (vciManager.currentDevice == null) {
                    EndMessage endMessage = new EndMessage();
                    endMessage.errorCode = 10111;
                    endMessage.errorText = "R.text.ConnectVCI";
                    endMessage.reportId = -1;
                    state.message.setAppId(packageInfo.getApplicationId());
                    state.message.setBody(JSON.toJSONString(endMessage));
                    state.message.setCode(14);
                    DiagnosticMessage diagnosticMessage = state.message;
                    AppCore appCore = diagnosticRunner.diagnosisState.core;
                    if (appCore != null) {
                        appCore.dispatchMessage(diagnosticMessage);
                    }
                }
                // VIN_SCAN_BEGIN_STATE is sent only when runPackage returned true, so a failed or
                // skipped start sends no event from here.
                if (returnResult != 0) {
                    JavascriptEvent javascriptEvent = StringHelper.newJavascriptEvent("VIN_SCAN_BEGIN_STATE");
                    javascriptEvent.setData(returnResult);
                    javascriptEvent.setFrom("DAVMService");
                    this.pluginRef.retResult(javascriptEvent.toString(), true);
                }
                return;

            default:
                // pick an image from the media store
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                DiagnosticEventBridge callback = this.pluginRef.iApplicationContextCallback;
                callback.cordovaInterface.startActivityForResult(callback.applicationPlugin, intent, DiagnosticApplicationPlugin.REQUEST_PICK_IMAGE);
        }
    }
}
