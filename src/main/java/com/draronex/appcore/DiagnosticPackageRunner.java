/*
 * Runs diagnostic packages on a VCI device and relays the results to a front end. A run request
 * only asks the package manager for package info. setPackageInfo then checks the files and binds a
 * VCI channel, trying tty, USB, socket and Bluetooth in turn. setRunningPackage starts the V1
 * processor and asks the real or dummy DAVM service to run the package. Notifications come back
 * through onDiagnosticServiceResult or onDummyDiagnosticServiceResult, are parsed and fed to the
 * processor, and final messages stop the engine. One ProcessorContext holds the shared run state,
 * and channel-close callbacks can stop a run.
 */
package com.draronex.appcore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.common.VoltageModel;
import com.draronex.appcore.database.CdsReferenceValueDb;
import com.draronex.appcore.device.IUsbstateListener;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.diagnosis.IDiagnosisExtraService;
import com.draronex.appcore.diagnosis.IDiagnosticToFrontEndCallback;
import com.draronex.appcore.diagnosis.ProcessorContext;
import com.draronex.appcore.diagnosis.PtMsgProcessor;
import com.draronex.appcore.diagnosis.V1DiagnosisProcessor;
import com.draronex.appcore.enhance.BLeVCIScanner;
import com.draronex.appcore.report.ReportManager;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.diagnostic.fs.DiagnosticReportFileManager;
import com.draronex.diagnostic.fwcom.Configurations;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DiagnosisLogUtils;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.LinkJsonFile;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.LinkJsonItem;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.legacycore.LegacyVCIDetector;
import com.draronex.legacycore.LegacyVCIDevice;
import com.draronex.legacycore.SharedMessage;
import com.draronex.legacycore.TtyLegacyVCIChannel;
import com.draronex.legacycore.USBLegacyVCIChannel;
import com.draronex.legacycore.UsbDeviceManager;
import com.draronex.settings.ApplicationProfileStorage;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.VCIProfile;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 诊断app运行器
 */
public class DiagnosticPackageRunner
        implements LegacyVCIDevice.ILegacyVCIDeviceCallback, UsbDeviceProvider.IUsbDeviceReceiver, IDiagnosisExtraService, BLeVCIScanner.IBLeVCIScannerCallback {

    private static final String TAG = "DiagnosticRunner";

    /**
     * Real DAVM client, taken from the application context at construction. When the application
     * context selects the dummy DAVM, most paths here call
     * applicationContext.getDavmDummyService() instead of this field. processDiagnosticMessage and
     * onChannelClosed use this field directly.
     */
    private DAVMServiceClient davmService;

    /**
     * Invoke IDs are passed along with package-info requests: run uses PRE_RUN_INVOKE_ID and
     * fixRunningPackageAssemblyIfNecessary uses FIND_LINK_MENU_PACK_INVOKE_ID.
     */
    public static final String FIND_LINK_MENU_PACK_INVOKE_ID = "FindLinkMenuPack";
    public static final String INVOKE_ID = "DiagnosticPackageRunner";
    public static final String PRE_RUN_INVOKE_ID = "DiagPackagePreRun";

    /**
     * Values for runLinkEx's runMode; any other value is handled as normal. A normal run whose
     * third parameter parses as a vehicle-system id is stored in the context as mode 3, which has
     * no constant here.
     */
    public static final int RUN_MODE_NORMAL = 0;
    public static final int RUN_MODE_VIN_DETAIL = 1;
    public static final int RUN_MODE_AUTO_SCAN = 2;

    /**
     * Shared state for this runner. The constructor fills it with settings, a single executor, the
     * report manager and the chosen DAVM client. Every run, message handler and channel callback
     * below reads or changes it: current package, VIN, run mode, link-menu fields, VCI and the
     * reusable global message.
     */
    private ProcessorContext processorContext;
    /**
     * Created once in the constructor around processorContext and reused for every run;
     * startProcessEngine enters it and stopProcessEngine exits it.
     */
    private V1DiagnosisProcessor processor;// 默认使用V1的协议处理器

    /**
     * Armed by onChannelClosed when the bound channel drops with an IOException. The next
     * non-final engine message then calls whenVCIInvalid, which stops the package. The flag is
     * cleared when it is used, on a type 14 message, and at the start of each runLinkEx.
     */
    private AtomicBoolean needEndWhenNextMessageArrived;

    private Context context;
    private DiagnosticPackageManager diagnosticPackageManager;
    /**
     * Device obtained from LegacyVCIDevice.getInstance; the detection and switch methods below
     * set, select and close its channel, and a serial number on it marks a usable device.
     */
    private LegacyVCIDevice vci;
    private TryoutManager tryoutManager;
    private CdsReferenceValueDb mCdsReferenceValueDb;

    private ApplicationSettings applicationSettings;
    /**
     * Outer listener that also receives channel-open and firmware-progress events after this
     * runner has handled them.
     */
    private LegacyVCIDevice.ILegacyVCIDeviceCallback callback;
    /**
     * Application id of the last runLinkEx call. setPackageInfo reports it as the package name
     * when no dependency ids were collected, and uses it as app id and show name when packageInfo
     * is null.
     */
    private String appId;
    private ApplicationContext applicationContext;
    /**
     * When true, the next onChannelClosed returns early and resets it to false.
     */
    private boolean isVCISwitched;
    /**
     * Created lazily by processBleVCIPreRun and written by onScanCompleted. processBleVCIPreRun
     * waits on the first flag, reads the second, then resets both to false for the next scan.
     */
    private AtomicBoolean bleScanCompleted;
    private AtomicBoolean bleDeviceFound;

    /**
     * Receives USB plug and unplug events from onUsbDeviceEnabled and onUsbDeviceDisabled.
     */
    private IUsbstateListener usblistener;//USB状态监听器


    /**
     * Fills processorContext before the runner's own fields, because the ReportManager needs the
     * Android context already stored there. The DAVM client is chosen once here from
     * isUseDummyDavm. The runner then removes and re-adds itself as a callback on the VCI device
     * and registers with the USB device manager, so channel and USB events reach it from then on.
     */
    public DiagnosticPackageRunner(ApplicationContext context, LegacyVCIDevice.ILegacyVCIDeviceCallback callback) {
        processorContext = new ProcessorContext();
        processor = new V1DiagnosisProcessor(processorContext);
        processorContext.setApplicationContext(context);
        processorContext.setApplicationSettings(context.getEnvironmentBuilder().getEnvironment().getSettings());
        processorContext.setContext(context.getContext());
        processorContext.setDiagnosticPackageManager(context.getDiagnosticPackageManager());
        // A DefaultEventExecutorGroup of size one has a single executor thread, so tasks submitted
        // to it run one after another in submission order.
        processorContext.setEventExecutors(new DefaultEventExecutorGroup(1));
        processorContext.setGlobalDiagnosticMessage(new DiagnosticMessage());
        processorContext.setReportManager(new ReportManager(DiagnosticReportFileManager.getExternalStorageReportDir(processorContext.getContext()), processorContext.getContext()));
        processorContext.setRunner(this);
        processorContext.setDummyDavmService(context.isUseDummyDavm());
        if (!context.isUseDummyDavm()) {
            processorContext.setDavmService(context.getDavmService());
        } else {

            processorContext.setDavmDummyServiceClient(context.getDavmDummyService());
        }

        processorContext.setExtraService(this);
        needEndWhenNextMessageArrived = new AtomicBoolean(false);

        this.context = context.getContext();
        this.applicationContext = context;
        this.applicationSettings = context.getEnvironmentBuilder().getEnvironment().getSettings();
        this.callback = callback;
        this.diagnosticPackageManager = context.getDiagnosticPackageManager();
        this.davmService = context.getDavmService();
        this.vci = LegacyVCIDevice.getInstance(this.context);
        this.vci.removeCallback(this);
        this.vci.addCallback(this);
        UsbDeviceManager.getInstance().addListener(this);

        // The tryout quota comes from the model profile; setRunningPackage checks and uses it up
        // only when the device is not activated.
        tryoutManager = new TryoutManager(this.context, context.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getTryoutTimes());
        this.mCdsReferenceValueDb = new CdsReferenceValueDb(this.context);
    }

    public DAVMServiceClient getDavmService() {
        return davmService;
    }

    public ProcessorContext getProcessorContext() {
        return processorContext;
    }

    /**
     * Replaces only the runner's own reference; processorContext keeps the client it was given in
     * the constructor.
     */
    protected void setDavmService(DAVMServiceClient davmService) {
        this.davmService = davmService;
    }

    public IDiagnosticToFrontEndCallback getDiagnosticToFrontEndCallback() {
        return processorContext.getDiagnosticToFrontEndCallback();
    }

    /**
     * 设置诊断消息回调路由
     *
     * @param diagnosticCallback 诊断消息回调
     */
    public void setDiagnosticToFrontEndCallback(IDiagnosticToFrontEndCallback diagnosticCallback) {
        // Stored in processorContext, where both post methods below read it on every post.
        processorContext.setDiagnosticToFrontEndCallback(diagnosticCallback);
    }

    /**
     * 设置USB连接状态监听器
     * @param usblistener USB状态监听器
     */
    public void setUsbToFrontEndCallback(IUsbstateListener usblistener){
            // Needs to be set before any USB device is plugged in or out, because both USB
            // handlers call this listener without a null check.
            this.usblistener=usblistener;
    }
    public ReportManager getReportManager() {
        return processorContext.getReportManager();
    }

    /**
     * Sends the control command GET_DIAGNOSTIC_PATH to the active DAVM client and returns its
     * answer. The real-service branch first returns false when no package is current or no client
     * exists. The dummy branch sends the command without either check.
     */
    public boolean getDiagnosticPath() {
        if (!applicationContext.isUseDummyDavm()) {
            if (processorContext.getCurrentPackage() == null
                    || this.davmService == null) {
                return false;
            }
            return davmService.control("GET_DIAGNOSTIC_PATH", null);
        } else {
            return applicationContext.getDavmDummyService().control("GET_DIAGNOSTIC_PATH", null);
        }
    }

    /**
     * Only starts the package-info lookup under PRE_RUN_INVOKE_ID, so true means the request was
     * accepted, not that the package runs. When the request is refused, an end message with error
     * 10112 and message code 14 is posted and false is returned.
     */
    public boolean run(String appId) {

        DiagnosticMessage.EndMessage e = null;

        boolean invokeResult = this.diagnosticPackageManager.getPackageInfo(appId, PRE_RUN_INVOKE_ID);// 获取诊断包信息
        if (!invokeResult) {
            e = new DiagnosticMessage.EndMessage();
            e.errorCode = 10112;
            e.errorText = "R.text.CannotGetPackageInformation"; //不能获取诊断包信息
            e.reportId = -1;
            // The global message object is reused and overwritten by every error path before
            // posting, so its app id, body and code are those of the latest post.
            processorContext.getGlobalDiagnosticMessage().setAppId(appId);
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(e));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
            return false;
        }
        return true;
    }

    /**
     * 运行诊断
     *
     * @param appId      诊断包的applicationId
     * @param runMode    0:正常模式，按顺序传入参数：vin，报告类型，车系id; 1:VIN详情; 2：自动扫描
     * @param parameters 与runMode参数相关
     * @return 是否调起运行引擎成功
     */
    public boolean runEx(String appId, int runMode, String[] parameters) {
        // Same as runLinkEx with no link target, so link-menu state left from a previous run is
        // cleared.
        return runLinkEx(appId, "", runMode, parameters);
    }

    /**
     * Resets the pending-end flag and the link-menu fields before dispatching, so a previous
     * disconnect or link run does not carry over. Parameter layout by mode: auto scan needs a
     * non-null array with at least vin and scanPath, plus an optional report type at index 2 and
     * VIN-detail text at index 3. VIN detail needs at least vin, with an optional report type.
     * Normal accepts null or up to vin, report type and vehicle-system id.
     */
    public boolean runLinkEx(String appId, String packageIdInLinkMenu, int runMode, String[] parameters) {
        this.appId = appId;
        needEndWhenNextMessageArrived.set(false);
        this.processorContext.setLinkMenu(null);
        this.processorContext.setMotorDir(null);
        this.processorContext.setPackageIdInLinkMenu(null);
        if (!TextUtils.isEmpty(packageIdInLinkMenu)) {
            this.processorContext.setPackageIdInLinkMenu(packageIdInLinkMenu);
        }
        switch (runMode) {
            case RUN_MODE_AUTO_SCAN:

                this.processorContext.setCurrentRunMode(2);
                if (parameters.length > 2) {
                    this.processorContext.setReportType(parameters[2]);
                }
                // Example: parameters {"V", "/s", "R"} set report type R and run with null
                // VIN-detail text, since a length of 3 is not greater than 3.
                return runForAutoScan(appId, parameters[0], parameters[1], parameters.length > 3 ? parameters[3] : null);
            case RUN_MODE_VIN_DETAIL:

                this.processorContext.setCurrentRunMode(1);
                if (parameters.length > 1) {
                    this.processorContext.setReportType(parameters[1]);
                }
                return runForVinDetail(appId, parameters[0]);
            case RUN_MODE_NORMAL:
            default:

                // Example: {"V", "FULL", "42"} sets VIN V, report type FULL, vehSysId 42 and run
                // mode 3. With "abc" as the third value, parsing fails, vehSysId becomes 0 and the
                // mode stays 0. An empty third value leaves vehSysId as it was.
                this.processorContext.setCurrentRunMode(0);
                if (parameters != null && parameters.length > 0) {
                    this.processorContext.setCurrentVin(parameters[0]);//首个参数是vin
                    if (parameters.length > 1) {
                        this.processorContext.setReportType(parameters[1]);//第二个参数是报告类型
                    }
                    if (parameters.length > 2) {//第三个参数是车系id
                        if (!TextUtils.isEmpty(parameters[2])) {
                            try {
                                this.processorContext.setVehSysId(Long.valueOf(parameters[2]));
                                this.processorContext.setCurrentRunMode(3);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                this.processorContext.setVehSysId(0L);
                            }
                        }
                    }

                }
                return run(appId);
        }
    }

    /**
     * 用于运行VIN详情
     *
     * @param appId
     * @param vin
     * @return
     */
    private boolean runForVinDetail(String appId, String vin) {
        // Sets the VIN and starts the lookup; runLinkEx has already set run mode 1 and any report
        // type.
        processorContext.setCurrentVin(vin);
        return run(appId);
    }

    /**
     * 用于运行自动扫描
     *
     * @param appId
     * @param vin
     * @param scanPath
     * @param vinDetailVehicleInformation
     * @return
     */
    private boolean runForAutoScan(String appId, String vin, String scanPath, String vinDetailVehicleInformation) {
        // Stores VIN and scan path before the lookup so they are in the context when the package
        // later starts.
        processorContext.setCurrentVin(vin);
        processorContext.setCurrentScanPath(scanPath);
        // Parsed only when the text is non-empty; otherwise null is stored, which clears the value
        // a previous auto scan left.
        ProcessorContext.VinDetailVehicleInformation vvi = !TextUtils.isEmpty(vinDetailVehicleInformation) ? ProcessorContext.VinDetailVehicleInformation.parseFromText(vinDetailVehicleInformation) : null;
        processorContext.setVinDetailVehicleInformation(vvi);
        return run(appId);
    }

    /**
     * 运行VIN码扫描诊断包（虚拟包）
     *
     * @return
     */
    public boolean runVinScan() {
        // Builds a virtual package in memory instead of looking one up. isVirtualPackage lets
        // setRunningPackage skip the install-path checks for this id, and setRunningPackage later
        // replaces its entry assembly with the log-trace result.
        DiagnosticPackageInfo pack = new DiagnosticPackageInfo();
        pack.setApplicationId("LXH_VINSCAN");
        pack.setDescription("This is a virtual package for scanning vin of vehicle.");
        pack.setSelectedCulture(this.applicationSettings.getUserProfile().getCulture());
        pack.setSchema("SchemaV1");
        pack.setVersionCode(1);
        pack.setVersionName("V1.0.0");
        pack.setText("VINSCAN");
        processorContext.setReportType("VINSCAN");
        processorContext.setCurrentPackage(pack);

        boolean result = runCurrentPackage();
        // Checked after runCurrentPackage because that call may bind a channel. If none was bound,
        // runCurrentPackage returned false without posting anything, so the connect-VCI end
        // message (10111, code 14) is posted here.
        if (vci.getChannel() == null) {
            DiagnosticMessage.EndMessage e = new DiagnosticMessage.EndMessage();
            e.errorCode = 10111;
            e.errorText = "R.text.ConnectVCI"; //请连接诊断设备
            e.reportId = -1;
            processorContext.getGlobalDiagnosticMessage().setAppId(pack.getApplicationId());
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(e));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
        }
        return result;
    }

    /**
     * 运行自检诊断包（虚拟包）
     *
     * @return
     */
    public boolean runSelfTest() {
        // Virtual self-test package whose keyword list carries the self-test items from the model
        // profile. Unlike runVinScan, it posts nothing itself when no channel can be bound.
        DiagnosticPackageInfo pack = new DiagnosticPackageInfo();
        pack.setApplicationId("LXH_SELFTEST");
        pack.setDescription("This is a virtual package for self testing of vci.");
        pack.setSelectedCulture(this.applicationSettings.getUserProfile().getCulture());
        pack.setSchema("SchemaV1");
        pack.setKeywords(this.applicationSettings.getModelProfile().getSelfTestList());//自检项目
        processorContext.setCurrentPackage(pack);
        return runCurrentPackage();
    }

    /**
     * 停止自检项
     */
    public void stopSelfTest() {
        // Stops the active DAVM client only while the current package is the self-test virtual
        // package, so other running packages are left alone.
        Log.d(TAG, " stop SelfTest");
        if (processorContext != null
                && processorContext.getCurrentPackage() != null
                && processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
            if (!applicationContext.isUseDummyDavm()) {
                davmService.stop(true); //停止dpack运行
            } else {

                applicationContext.getDavmDummyService().stop(true);
            }
        }
    }

    /**
     * Tries to bind a channel for the current package, then starts it through setRunningPackage.
     * Without a channel, it asks for Bluetooth to be enabled whatever the BLE setting says, and
     * returns false without posting a message.
     */
    private boolean runCurrentPackage() {
        buildVCIIfNecessary(false, processorContext.getCurrentPackage());

        if (vci.getChannel() == null) {
            boolean isBLEChannelUse = applicationSettings.getModelProfile().getBleVCI();
            if (isBLEChannelUse) {
                BluetoothManager.enableBluetoothAdapterIfNecessary();
            } else {
                BluetoothManager.enableBluetoothAdapterIfNecessary();
            }
            return false;
        }
        return setRunningPackage(processorContext.getCurrentPackage());
    }

    /**
     * 强制停止当前引擎运行
     *
     * @return
     */
    public boolean forceStop() {

        // For the self-test package, the current package is cleared before stopping, so
        // stopSelfTest and the native-message handlers ignore it afterwards; other packages stay
        // current. Returns false when no package is current, or, on the real service, when no
        // client exists; otherwise returns the stop call's result.
        if (!applicationContext.isUseDummyDavm()) {
            if (processorContext.getCurrentPackage() == null || this.davmService == null) {
                return false;
            }
            if (processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
                processorContext.setCurrentPackage(null);
            }
            return davmService.stop(true); //停止dpack运行
        } else {
            if (processorContext.getCurrentPackage() == null) {
                return false;
            }
            if (processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
                processorContext.setCurrentPackage(null);
            }
            return applicationContext.getDavmDummyService().stop(true); //停止dpack运行

        }

    }

    /**
     * 后退
     *
     * @return 是否调起运行引擎成功
     */
    public boolean back() {
        // Goes through select with no parameters, so like any input it returns false when no
        // package is current.
        return select(65532, null); // 65532:一键返回
    }

    /**
     * Same back item as back, but carries ptType through to the three-argument UserInput.
     */
    public boolean backEx(int ptType) {
        return selectEx(ptType, 65532, null); // 65532:一键返回
    }

    /**
     * Passes index 0; selectList hands only the item and the converted parameters on to input.
     */
    public boolean select(int item, int[] params) {
        return this.selectList(item, 0, params);
    }

    public boolean selectEx(int ptType, int item, int[] params) {
        return this.selectListEx(ptType, item, 0, params);
    }

    /**
     * Turns each int into its decimal string, e.g. {3, -1} becomes {"3", "-1"}. A null or empty
     * params array gives a null string array rather than an empty one.
     */
    public boolean selectList(int item, int index, int[] params) {
        String[] strs = null;

        if (params != null && params.length > 0) {
            strs = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                strs[i] = String.valueOf(params[i]);
            }
        }

        return this.input(item, strs);
    }

    /**
     * Same conversion as selectList, but keeps ptType so the processor receives the three-argument
     * UserInput.
     */
    public boolean selectListEx(int ptType, int item, int index, int[] params) {
        String[] strs = null;
        if (params != null && params.length > 0) {
            strs = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                strs[i] = String.valueOf(params[i]);
            }
        }
        return this.inputEx(ptType, item, strs);
    }

    /**
     * Returns false without doing anything when no package is current. Otherwise it hands a
     * UserInput to the processor and returns true, without waiting for any outcome of the input.
     */
    public boolean input(int item, String[] params) {

        if (processorContext.getCurrentPackage() == null) {
            return false;
        }
        DiagnosisProcessor.UserInput userInput = new DiagnosisProcessor.UserInput(item, params);
        this.processor.userInput(userInput);
        return true;
    }

    public boolean inputEx(int ptType, int item, String[] params) {
        if (processorContext.getCurrentPackage() == null) {
            return false;
        }
        DiagnosisProcessor.UserInput userInput = new DiagnosisProcessor.UserInput(ptType, item, params);
        this.processor.userInput(userInput);
        return true;
    }

    /**
     * Returns false unless the processor exists and reports alive; otherwise returns the
     * processor's own result.
     */
    public boolean startDataStreamRecord() {
        V1DiagnosisProcessor processor = this.processor;
        if (processor != null && processor.isAlive()) {
            return this.processor.startDataStreamRecord();
        }
        return false;
    }

    /**
     * Does nothing unless the processor exists and reports alive.
     */
    public void stopDataStreamRecord() {
        V1DiagnosisProcessor processor = this.processor;
        if (processor != null && processor.isAlive()) {
            this.processor.stopDataStreamRecord();
        }
    }

    /**
     * Returns false unless the processor exists and reports alive; otherwise returns the
     * processor's result for the given path.
     */
    public boolean startDataStreamExport(String path) {
        //在数据流运行种，调用此方法后，开始导出数据流
        V1DiagnosisProcessor processor = this.processor;
        if (processor != null && processor.isAlive()) {
            return this.processor.startDataStreamExport(path);
        }
        return false;
    }

    /**
     * Does nothing unless the processor exists and reports alive.
     */
    public void stopDataStreamExport() {
        V1DiagnosisProcessor processor = this.processor;
        if (processor != null && processor.isAlive()) {
            this.processor.stopDataStreamExport();
        }
    }

    /**
     * 诊断引擎启动后（onDiagModeStateChanged.success==true），可以调用此接口
     * 获取实时电压
     *
     * @return 返回当前的电压信息
     */
    public VoltageModel.Voltage getVoltage() {
        // Returns null before the context has a VCI, or while that VCI is closing or closed. In
        // this class, setVci is called only from buildVCIIfNecessary. Pin voltages become an empty
        // array when the native read returns null. Vehicle voltage stays null unless the read's
        // first flag is true.
        if (processorContext == null || processorContext.getVci() == null ||
                processorContext.getVci().getState() == VCIDevice.VCIDeviceState.Closing || processorContext.getVci().getState() == VCIDevice.VCIDeviceState.Closed) {
            return null;
        }
        VoltageModel.Voltage vol = new VoltageModel.Voltage();
        short[] voltage = MyExport.shareReadPinVoltage();
        vol.setPinVoltage(voltage == null ? new short[0] : voltage);
        Pair<Boolean, Short> battery = MyExport.readVehicleVoltage();
        if (battery.first) {
            vol.setVehicleVoltage(battery.second);
        } else {
            vol.setVehicleVoltage(null);
        }
        return vol;
    }

    public TryoutManager getTryoutManager() {
        return tryoutManager;
    }

    /**
     * 获取CDS校准专用数据库
     *
     * @return
     */
    public CdsReferenceValueDb getCdsReferenceValueDb() {
        return mCdsReferenceValueDb;
    }

    /**
     * 设置诊断包
     *
     * @param packageInfo 诊断包信息
     */
    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        // The defaults assume failure (10113, package not found), so every path that does not
        // reach setRunningPackage ends in that end message unless a branch changes the code. Steps
        // in order: arm64 main-library check, link-menu handling, entry-assembly existence, then
        // channel binding. When this info belongs to a link container rather than the target
        // package, run is issued again for the target id and this call returns without posting.
        boolean installed = false;
        int errorCode = 10113;
        String errorText = "R.text.DiagnosticPackageNotFound"; //未找到诊断包
        String packageIds = null;
        if (packageInfo != null) {

            if (checkPackageInfo(packageInfo.getEntryAssembly())) {

                String linkPackageId = processorContext.getPackageIdInLinkMenu();
                if (!TextUtils.isEmpty(linkPackageId)) {
                    //菜单跳转dpk
                    //跳转包
                    if (!packageInfo.getApplicationId().equals(linkPackageId)) {
                        // Example: install path /data/p with version V1 gives folder /data/p/V1/
                        // and link.json read from /data/p/V1//link.json. The menu is stored only
                        // when link.json has an item for the target id.
                        String linkJsFolder = packageInfo.getInstallPath() + "/" + packageInfo.getVersionName() + "/";
                        LinkJsonFile linkJSON = new LinkJsonFile(linkJsFolder + "/link.json");
                        LinkJsonItem item = linkJSON.getItemByPackageId(processorContext.getPackageIdInLinkMenu());
                        if (item != null) {
                            processorContext.setLinkMenu(item.getMenu());
                        }
                        processorContext.setCurrentLinkPackage(packageInfo);
                        //再次去取马达包
                        run(processorContext.getPackageIdInLinkMenu());
                        return;
                    } else {
                        //马达包
                        String linkJsFolder = packageInfo.getInstallPath() + "/" + packageInfo.getVersionName() + "/";
                        // The target package itself: its version folder becomes the motor dir that
                        // the processor context carries.
                        processorContext.setMotorDir(linkJsFolder);
                    }
                } else if (packageInfo.getDependencies() != null && packageInfo.getDependencies().length > 0) {
                    //普通的link
                    String linkJsFolder = packageInfo.getInstallPath() + "/" + packageInfo.getVersionName() + "/";
                    // A package with dependencies outside a link-menu run also uses its own
                    // version folder as the motor dir.
                    processorContext.setMotorDir(linkJsFolder);
                }
                if (FileUtils.fileExists(packageInfo.getEntryAssembly())) {
                    // The entry assembly is given to the VCI device before any channel is built.
                    vci.setDiagnosisApp(packageInfo.getEntryAssembly());

                    //如果是demo包
                    boolean isDemoPack = packageInfo.getApplicationId().toLowerCase().endsWith("demo");
                    ConnectState state = ConnectState.ERROR_NONE;
                    if (!isDemoPack) {
                        state = buildVCIIfNecessary(false, packageInfo);
                    }
                    if (vci.getChannel() == null && !isDemoPack) {
                        BluetoothManager.enableBluetoothAdapterIfNecessary();
                        errorCode = 10111;
                        // Without a channel, a detector state other than ERROR_NONE reports a
                        // missing VCI configuration (10118); ERROR_NONE keeps 10111, asking the
                        // user to connect.
                        if (state != ConnectState.ERROR_NONE) {
                            errorCode = 10118;
                            errorText = "R.text.VciConfigNotFound";
                        } else {
                            errorText = "R.text.ConnectVCI"; //请连接诊断设备
                        }

                    } else {
                        // setRunningPackage posts its own end message on failure, so this method's
                        // post is skipped once this branch runs.
                        setRunningPackage(packageInfo);
                        installed = true;
                        errorCode = 0;
                        errorText = "";
                    }
                } else if (packageInfo.getDependencies() != null) {
                    // The entry assembly is missing, so the dependency ids are joined for the
                    // message. Example: {"A", "B"} builds ",A,B", and cutting the first character
                    // gives "A,B". An empty dependency array leaves nothing to cut, and the
                    // message then falls back to appId.
                    StringBuilder strs = new StringBuilder();
                    for (String dep : packageInfo.getDependencies()) {
                        strs.append(",").append(dep);
                    }
                    packageIds = strs.toString();
                    if (!TextUtils.isEmpty(packageIds)) {
                        packageIds = packageIds.substring(1);
                    }
                } else {
                    // With no dependency list, the package's own id is reported as the missing
                    // one.
                    packageIds = (packageInfo != null ? packageInfo.getApplicationId() : "");
                }
            } else {
                // The arm64 main-library check failed; the same id list is built, and the default
                // not-found code is kept.
                if (packageInfo.getDependencies() != null) {
                    StringBuilder strs = new StringBuilder();
                    for (String dep : packageInfo.getDependencies()) {
                        strs.append(",").append(dep);
                    }
                    packageIds = strs.toString();
                    if (!TextUtils.isEmpty(packageIds)) {
                        packageIds = packageIds.substring(1);
                    }
                } else {
                    packageIds = (packageInfo != null ? packageInfo.getApplicationId() : "");
                }
            }
        }

        // Message code 14 is posted for every failure here. packageName prefers the collected ids
        // and falls back to the requested appId.
        if (!installed) {
            DiagnosticMessage.EndMessage e = new DiagnosticMessage.EndMessage();
            e.errorCode = errorCode;
            e.errorText = errorText;
            e.reportId = -1;
            e.data.packageName = TextUtils.isEmpty(packageIds) ? appId : packageIds;
            e.data.showName = packageInfo == null ? appId : packageInfo.getText();
            processorContext.getGlobalDiagnosticMessage().setAppId(packageInfo == null ? appId : packageInfo.getApplicationId());
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(e));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
            return;
        }
    }

    /**
     * 检查主控是否存在
     *
     * @param entryAssemblyPath 链接包的时候主控so的路径
     * @return
     */
    private boolean checkPackageInfo(String entryAssemblyPath) {

        // Checks something only when the model profile supports arm64 and the device is arm64. In
        // that case an empty path passes, and otherwise libscan_x64.so has to exist beside the
        // entry assembly. Example: /a/b/libscan.so requires /a/b/libscan_x64.so. Every other
        // configuration returns true.
        if (getProcessorContext().getApplicationSettings().getModelProfile().getSupportArm64()) {
            //64位
            if (MiscUtils.isArm64()) {
                //64位
                if (TextUtils.isEmpty(entryAssemblyPath)) {
                    return true;
                }
                File file = new File(entryAssemblyPath);
                String parentPath = file.getParent();
                if (!parentPath.endsWith(File.separator)) {
                    parentPath = parentPath + File.separator;
                }
                File file1 = new File(parentPath + "libscan_x64.so");
                return file1.exists();
            }
        }
        return true;
    }

    /**
     * 运行指定的诊断包
     *
     * @param packageInfo 诊断包
     */
    public boolean setRunningPackage(DiagnosticPackageInfo packageInfo) {
        // Stores the package as current before any check, so even a failed start leaves it current
        // for later input and stop calls. Checks run in order: the tryout quota when the device is
        // not activated, DAVM availability, then the package files. The first failure decides the
        // error code and stops the later checks. Returns true only when no check failed and the
        // DAVM run was requested.
        int errorCode = 0;
        String errorText = "";
        String packageId = "";
        processorContext.setCurrentPackage(packageInfo);
        boolean successful = true;

        boolean hasActivated = DeviceCompat.isActivated(context);
        boolean canUse = true;
        if (!hasActivated && tryoutManager.hasLimited("ANY_DIAGNOSIS_PACKAGE")) {
            canUse = false;
        }
        if (!canUse) {
            errorCode = 10115;
            errorText = "R.text.TRYOUTLIMITED";
            successful = false;
        } else {
            if (!applicationContext.isUseDummyDavm()) {
                // The real service needs both a client instance and an environment that reports
                // DAVM available; the dummy branch checks only the environment flag.
                if (davmService == null || !applicationContext.getEnvironmentBuilder().getEnvironment().isDavmServiceAvailable()) {
                    successful = false;
                    errorCode = 10114;
                    errorText = "R.text.DAVMServiceUnavailable";
                    Log.i(TAG, "davm service unavailable,please wait... ");
                }
            } else {
                if (!applicationContext.getEnvironmentBuilder().getEnvironment().isDavmServiceAvailable()) {
                    successful = false;
                    errorCode = 10114;
                    errorText = "R.text.DAVMServiceUnavailable";
                    Log.i(TAG, "davm service unavailable,please wait... ");
                }

            }

            if (successful) {

                boolean packageFound = true;
                boolean masterFound = true;
                // Virtual ids built by runVinScan and runSelfTest skip all file checks; a null
                // package counts as not found (10113) with an empty package id.
                if (packageInfo == null) {
                    packageFound = false;
                } else if (!isVirtualPackage(packageInfo.getApplicationId())) {

                    if (TextUtils.isEmpty(packageInfo.getInstallPath()) || !new File(packageInfo.getInstallPath()).exists()) {
                        packageFound = false;
                    } else if (isLinkPackage(packageInfo)) {
                        packageFound = true;   //维修手册/链接包
                        masterFound = (!TextUtils.isEmpty(packageInfo.getEntryAssembly())
                                && new File(packageInfo.getEntryAssembly()).exists());   //检查主控libscan.so是否存在
                    } else {
                        packageFound = (!TextUtils.isEmpty(packageInfo.getEntryAssembly())
                                && new File(packageInfo.getEntryAssembly()).exists());
                    }
                }

                if (packageInfo == null || !packageFound || !masterFound) {
                    if (!packageFound) {
                        errorCode = 10113;
                        errorText = "R.text.DiagnosticPackageNotFound"; //未找到诊断包
                        packageId = packageInfo == null ? "" : packageInfo.getApplicationId();
                    } else if (!masterFound) {
                        errorCode = 10117;
                        errorText = "R.text.MasterDiagnosticPackageNotFound"; //软件未与主控建立连接！
                        // For a link package, the id to remove comes from the entry path:
                        // /x/MAIN/V1/libscan.so gives MAIN. A path not ending in libscan.so yields
                        // no id, so nothing is uninstalled.
                        packageId = packageInfo == null ? "" : parsePackageIdFromPath(packageInfo.getEntryAssembly());
                    }

                    successful = false;
                    //诊断包信息有效并且已连接上dpk服务时，卸载并加入升级缓存
                    if (packageInfo != null && !TextUtils.isEmpty(packageId) && applicationContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {

                        //执行卸载诊断包
                        applicationContext.getDiagnosticPackageManager().uninstall(packageId);

                        applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(packageId);
                    }
                } else {
                    Log.i(TAG, "start to run " + packageInfo.getApplicationId());
                    // Clears a stop reason left by an earlier disconnect before the engine starts,
                    // so the new run does not report it.
                    processorContext.setExternalStopReason(null);
                    // The processor is entered and the context opened before the DAVM service is
                    // asked to run the package.
                    startProcessEngine();
                    //启动日志
                    if (packageInfo.getApplicationId().equals("LXH_VINSCAN")) {
                        // Only the VIN-scan virtual package has its entry assembly replaced by the
                        // result of startLogTraceIfNecessary.
                        packageInfo.setEntryAssembly(processorContext.startLogTraceIfNecessary());
                    }
                    if (!applicationContext.isUseDummyDavm()) {
                        davmService.run(packageInfo);
                    } else {
                        applicationContext.getDavmDummyService().run(packageInfo);
                    }
                    // The launch is registered and the global message's app id is set only after
                    // the run call has been issued.
                    applicationContext.getDiagnosticPackageManager().registerPackageLaunched(packageInfo.getApplicationId());
                    processorContext.getGlobalDiagnosticMessage().setAppId(packageInfo.getApplicationId());
                    //访问限制处理
                    if (!hasActivated && !"LXH_SELFTEST".equals(packageInfo.getApplicationId())) {
                        tryoutManager.tryoutOnce("ANY_DIAGNOSIS_PACKAGE");
                    }
                }
            }
        }


        // The global message's app id is reset rather than set to the failing package, and
        // packageName carries the id chosen above, which may be empty.
        if (!successful) {
            DiagnosticMessage.EndMessage e = new DiagnosticMessage.EndMessage();
            e.errorCode = errorCode;
            e.errorText = errorText;
            e.reportId = -1;
            e.data.packageName = packageId;
            e.data.showName = packageInfo == null ? "" : packageInfo.getText();
            processorContext.getGlobalDiagnosticMessage().setAppId("");
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(e));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
        }
        // Every failing branch above sets a nonzero error code, so the result is false whenever
        // successful is false.
        return errorCode != 0 ? false : successful;
    }

    /**
     * Blocking BLE path. It asks for the adapter to be enabled, waits for it, starts the scanner,
     * and waits until onScanCompleted reports. Binding is attempted only when a device was found,
     * and the flags are reset for the next call. It then runs the package through
     * setRunningPackage, or posts a connect-VCI end message with code 14.
     */
    private void processBleVCIPreRun(DiagnosticPackageInfo packageInfo) {

        boolean successful = false;
        int errorCode = 0;
        String errorText = "";


        if (this.bleScanCompleted == null) {
            this.bleScanCompleted = new AtomicBoolean(false);
        }
        if (this.bleDeviceFound == null) {
            this.bleDeviceFound = new AtomicBoolean(false);
        }
        BluetoothManager.enableBluetoothAdapterIfNecessary();
        // Elapsed time is counted in whole seconds, so polling every 500 ms gives up on the first
        // check at or beyond 10 s, roughly 20 polls.
        long start = System.currentTimeMillis();
        while (!BluetoothManager.isBluetoothAdapterEnabled()) {
            MiscUtils.sleep(500);
            long elapsed = (System.currentTimeMillis() - start) / 1000;
            if (elapsed >= 10) {
                break;
            }
        }
        applicationContext.getBLeVCIScanner().addListener(this);
        boolean startResult = applicationContext.getBLeVCIScanner().start();
        Log.d(TAG, "start ble scan " + startResult);
        // Falls straight through when the scanner did not start; otherwise loops until
        // onScanCompleted sets bleScanCompleted.
        while (startResult && !this.bleScanCompleted.get()) {

        }

        Log.d(TAG, "ble scan completed,vci found result " + this.bleDeviceFound.get());
        applicationContext.getBLeVCIScanner().removeListener(this);
        if (this.bleDeviceFound.get()) {
            buildVCIIfNecessary(false, packageInfo);
        }
        this.bleDeviceFound.set(false);
        this.bleScanCompleted.set(false);
        if (vci == null) {
            successful = false;
            errorCode = 10111;
            errorText = "R.text.ConnectVCI"; //请连接诊断设备
        } else {
            setRunningPackage(packageInfo);
            successful = true;
            errorCode = 0;
            errorText = "";
        }
        if (!successful) {
            DiagnosticMessage.EndMessage e = new DiagnosticMessage.EndMessage();
            e.errorCode = errorCode;
            e.errorText = errorText;
            e.reportId = -1;
            // "unknown" stands in for the app id when there is no package.
            processorContext.getGlobalDiagnosticMessage().setAppId(packageInfo == null ? "unknown" : packageInfo.getApplicationId());
            processorContext.getGlobalDiagnosticMessage().setBody(JSON.toJSONString(e));
            processorContext.getGlobalDiagnosticMessage().setCode(14);
            postDiagnositcMessageToFrontEndDirectly(processorContext.getGlobalDiagnosticMessage());
        }

    }

    /*************************************************
     * 服务端结果/消息处理
     *************************************************/

    public void onDiagnosticServiceResult(ClientBaseImpl<?, ?> serviceClient, ServiceInvokeNotification response) {
        // Casts to the real DAVM types, so only notifications from the real client belong here;
        // dummy notifications go through onDummyDiagnosticServiceResult.
        DAVMNotification r = (DAVMNotification) response;
        DAVMServiceClient c = (DAVMServiceClient) serviceClient;
        processDiagnosticMessage(c, c.getRunningPackage(), r);
    }

    /**
     * Casts to the dummy types; the matching path for the real client is
     * onDiagnosticServiceResult.
     */
    public void onDummyDiagnosticServiceResult(DummyClientBaseImpl serviceClient, ServiceInvokeNotification response) {

        DummyDAVMNotification r = (DummyDAVMNotification) response;
        DAVMDummyServiceClient c = (DAVMDummyServiceClient) serviceClient;
        processDummyDiagnosticMessage(c, c.getRunningPackage(), r);
    }

    /**
     * 处理诊断服务返回的消息（诊断框架消息及诊断引擎消息）
     *
     * @param c              davm服务客户端
     * @param runningPackage 当前运行的诊断包
     * @param response       davm服务通知包
     */
    private void processDiagnosticMessage(DAVMServiceClient c, DiagnosticPackageInfo runningPackage, DAVMNotification response) {
        // The real service sends content as hex text, which is decoded to bytes, e.g. "0A1F"
        // becomes {0x0A, 0x1F}; empty content stays a zero-length array. Type 120 carries an
        // engine SharedMessage for the processor. Type 121 is a framework message forwarded raw to
        // the front end. A type-121 message with code 3 first stops DAVM and the engine.
        byte[] msgContent = new byte[0];
        if (!TextUtils.isEmpty(response.getMessageContent())) {
            msgContent = MiscUtils.hexStringToByteArray(response.getMessageContent());
        }
        if (response.getMessageType() == 120) {
            // A null parse result drops the notification without any log or post.
            SharedMessage msg = SharedMessage.parse(msgContent, 0, msgContent.length, "");
            if (msg != null) {
                processNativeMessage(c, msg, response);
            }
        } else if (response.getMessageType() == 121) {
            if (response.getMessageCode() == 3 || response.getMessageCode() == 3 /* 完成 */) {
                //诊断框架结束了,诊断引擎也结束了
                davmService.stop(true); //停止dpack运行
                closeVCIIfNecessary();
                stopProcessEngine();
            }

            //发送诊断程序消息到前端/**诊断程序消息**/
            postDiagnositcUserMessageToFrontEndDirectly(response.getMessageType(), response.getMessageCode(), msgContent);
        }

    }

    /**
     * Called at each end-of-run point just before stopProcessEngine, so channel cleanup placed
     * here would run at every one of them.
     */
    private void closeVCIIfNecessary() {
        //当前不做处理
    }

    /**
     * 处理诊断引擎通知消息
     * 转发到各service，解析
     *
     * @param c          davm服务客户端
     * @param msg        诊断引擎消息
     * @param davmNotice davm通知包
     */
    private void processNativeMessage(DAVMServiceClient c, SharedMessage msg, DAVMNotification davmNotice) {
        // Messages that arrive with no current package, e.g. after forceStop cleared the self-test
        // package, are dropped. Type 14 headers reach the processor whatever the device state and
        // then stop the engine. Any other message is processed first; if a disconnect was
        // recorded, the package is stopped once afterwards.
        if (processorContext.getCurrentPackage() == null || TextUtils.isEmpty(processorContext.getCurrentPackage().getApplicationId())) {
            Log.d(TAG, "message ignored.");
            return;
        }

        //如果是demo包
        boolean isDemoPack = processorContext.getCurrentPackage().getApplicationId().toLowerCase().endsWith("demo");
        if (!isDemoPack && msg.getHeader().getFixedHeader().getType() != 14) {
            //非模拟包驱动层没有初始化
            if (vci == null) {
                return;
            }
        }
        processor.process(c, msg, davmNotice);

        // A type 14 header ends the run, so the engine stops and a pending disconnect stop is
        // cancelled.
        if (msg.getHeader().getFixedHeader().getType() == 14) {
            closeVCIIfNecessary();
            stopProcessEngine();
            needEndWhenNextMessageArrived.set(false);
        } else {
            if (needEndWhenNextMessageArrived.get()) {
                // The flag is cleared before whenVCIInvalid, so later messages do not trigger the
                // stop again.
                needEndWhenNextMessageArrived.set(false);
                whenVCIInvalid();
            }

        }
    }

    /**
     * The dummy client delivers raw bytes instead of hex text. For type 121, code 2 starts report
     * collection. Code 3 records the bytes as UTF-8 remarks and vehicle name, stops collection,
     * stops the dummy DAVM and then the engine. Code 3 for the self-test package is not forwarded;
     * every other type-121 message goes to the front end.
     */
    private void processDummyDiagnosticMessage(DAVMDummyServiceClient c, DiagnosticPackageInfo runningPackage, DummyDAVMNotification response) {
        byte[] msgContent = new byte[0];
        if (response.getMessageContent() != null) {
            msgContent = (byte[]) response.getMessageContent();
        }
        if (response.getMessageType() == 120) {
            SharedMessage msg = SharedMessage.parse(msgContent, 0, msgContent.length, "");
            if (msg != null) {
                processDummyNativeMessage(c, msg, response);
            }
        } else if (response.getMessageType() == 121) {

            if (response.getMessageCode() == 2) {
                //需要收集录屏信息
                processorContext.startDiagnosisReportCollection();
            }
            if (response.getMessageCode() == 3) {
                String remarks = null;
                try {
                    remarks = new String(msgContent, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Remarks are collected only when decoding produced a string; collection is
                // stopped either way.
                if (remarks != null) {
                    processorContext.getReportManager().getReportDataCollector().collectRemarks(remarks);
                    processorContext.getReportManager().getReportDataCollector().collectVehicleName(remarks);
                }
                processorContext.stopDiagnosisReportCollection();
            }


            if (response.getMessageCode() == 3 || response.getMessageCode() == 3 /* 完成 */) {
                //诊断框架结束了,诊断引擎也结束了
                applicationContext.getDavmDummyService().stop(true);
                closeVCIIfNecessary();

                if (response.getMessageCode() == 3 && processorContext.getCurrentPackage() != null && processorContext.getCurrentPackage().getApplicationId().equals("LXH_SELFTEST")) {
                    //自检结束不回传诊断程序消息
                    stopProcessEngine();
                    return;
                } else {
                    stopProcessEngine();
                }

            }

            //发送诊断程序消息到前端/**诊断程序消息**/
            postDiagnositcUserMessageToFrontEndDirectly(response.getMessageType(), response.getMessageCode(), msgContent);
        }

    }

    /**
     * Unlike the real path, a non-final message that arrives with no channel bound and the
     * disconnect flag set is processed and stops the package at once. In that case the flag stays
     * set until a type 14 message or the next runLinkEx clears it. Demo packages and type 14
     * messages skip this check.
     */
    private void processDummyNativeMessage(DAVMDummyServiceClient c, SharedMessage msg, DummyDAVMNotification davmNotice) {
        if (processorContext.getCurrentPackage() == null || TextUtils.isEmpty(processorContext.getCurrentPackage().getApplicationId())) {
            Log.d(TAG, "message ignored.");
            return;
        }

        //如果是demo包
        boolean isDemoPack = processorContext.getCurrentPackage().getApplicationId().toLowerCase().endsWith("demo");
        if (!isDemoPack && msg.getHeader().getFixedHeader().getType() != 14) {
                //非模拟包
            if (vci.getChannel() == null && needEndWhenNextMessageArrived.get() == true) {
                //已结束
                processor.processDummy(c, msg, davmNotice);
                whenVCIInvalid();
                return;
            }
        }
        processor.processDummy(c, msg, davmNotice);

        // Same end handling as processNativeMessage: a type 14 header stops the engine and cancels
        // any pending disconnect stop.
        if (msg.getHeader().getFixedHeader().getType() == 14) {

            closeVCIIfNecessary();
            stopProcessEngine();
            needEndWhenNextMessageArrived.set(false);
        } else {
            // The flag is cleared before whenVCIInvalid, so a single disconnect leads to a single
            // stop.
            if (needEndWhenNextMessageArrived.get()) {
                needEndWhenNextMessageArrived.set(false);
                whenVCIInvalid();
            }

        }
    }

    /**
     * 启动诊断引擎运行
     */
    private void startProcessEngine() {
        // Reads from the stored VCI profile whether the bin for this device's hardware type is
        // encrypted; a missing profile or entry means not encrypted. The firmware download runs
        // next, then the processor is told the app runs and is entered, and the context is opened.
        // setRunningPackage calls this before the DAVM run request.
        Log.d(TAG, "process engine started!");

        VCIProfile profile = ApplicationProfileStorage.getVCIProfile();
        boolean encry = false;
        if (profile != null) {
            VCIVersionResult.BinsInfo item = profile.getBinsInfo(vci.getHardwareType());
            if (item != null) {
                encry = item.isEncry();
            }
        }
        //--下载固件
        vci.downloadZooIfNecessary(encry);

        processor.onAppRun(processorContext.getCurrentPackage());
        processor.enter(-1);
        // The runner is set again as the context's extra service on each start.
        processorContext.setExtraService(this);
        processorContext.open();
    }

    /**
     * 停止诊断引擎运行
     */
    private void stopProcessEngine() {
        // Reverses startProcessEngine. It clears package info on whichever DAVM client is active,
        // exits the processor with 14 and reports app exit, closes the context, and resumes the
        // detector that buildVCIIfNecessary left paused. The current package stays set in the
        // context.
        Log.d(TAG, "process engine stopped!");
        //执行清理操作
        if (!applicationContext.isUseDummyDavm()) {
            applicationContext.getDavmService().clearPackageInfo();
        } else {
            applicationContext.getDavmDummyService().clearPackageInfo();
        }

        processor.exit(14);
        processor.onAppExit(processorContext.getCurrentPackage());

        processorContext.close();

        applicationContext.getLegacyVCIDetector().resume();    //恢复设备检测线程
    }


    /**
     * 直接回传诊断消息给前端
     *
     * @param message
     */
    private void postDiagnositcMessageToFrontEndDirectly(DiagnosticMessage message) {
        // Does nothing when no front-end callback has been set, so errors raised before
        // setDiagnosticToFrontEndCallback are not delivered.
        if (processorContext.getDiagnosticToFrontEndCallback() != null) {

            processorContext.getDiagnosticToFrontEndCallback().onDiagnosticMessageArrived(message);
        }
    }

    /**
     * 直接回传诊断程序消息给前端
     *
     * @param messageType
     * @param messageCode
     * @param msgContent
     */
    private void postDiagnositcUserMessageToFrontEndDirectly(int messageType, int messageCode, byte[] msgContent) {

        // Passes type, code and raw bytes unchanged; nothing is sent when no front-end callback
        // has been set.
        if (processorContext.getDiagnosticToFrontEndCallback() != null) {
            processorContext.getDiagnosticToFrontEndCallback().onDiagnosticUserMessageArrived(messageType, messageCode, msgContent);
        }
    }

    /**
     * 某个USB设备插入
     *
     * @param usbDeviceProvider
     * @param usbDevice
     */
    @Override
    public void onUsbDeviceEnabled(UsbDeviceProvider usbDeviceProvider, UsbDevice usbDevice) {
        // The listener is told first, then the context's USB device reference is refreshed from
        // the USB manager.
        usblistener.onUsbDevice(usbDevice,true);
        Log.d(TAG, "kcxxx plugin.");

        processorContext.setKc501Device(UsbDeviceManager.getInstance().getKc501Device());
    }

    /**
     * 某个USB设备拔出
     *
     * @param usbDeviceProvider
     * @param usbDevice
     */
    @Override
    public void onUsbDeviceDisabled(UsbDeviceProvider usbDeviceProvider, UsbDevice usbDevice) {
        // Clears the context's USB device reference before telling the listener.
        processorContext.setKc501Device(null);

        usblistener.onUsbDevice(usbDevice,false);
    }

    /**
     * Restarts diagnosis log recording, then sets the firmware download path and the smart-enter
     * flag from the package. It pauses the detector and tries tty, then USB, then socket, then
     * Bluetooth rounds. A bound channel is kept only when the device reports a serial number;
     * otherwise it is closed and unbound. pack must be non-null, since its fields are logged
     * unconditionally. Returns the detector's connect state.
     */
    private ConnectState buildVCIIfNecessary(boolean isFromSwitch, DiagnosticPackageInfo pack) {

        DiagnosisLogUtils.getInstance().clear();
        DiagnosisLogUtils.getInstance().setRecord(true);


        boolean downloadVCIModel = applicationSettings.getModelProfile().getDownloadVciModel();
        // The download path is reset on every call. It is set only when the model profile enables
        // it and vci.bin sits beside the entry assembly, e.g. /p/V1/libscan.so gives
        // /p/V1/vci.bin.
        Configurations.getInstance().setDownloadVciPath("");
        String entryAssembly = pack == null ? "" : pack.getEntryAssembly();
        // Smart-enter is switched on only for application id PD_QUICKENTER and off for every other
        // package.
        Configurations.getInstance().setSmartEnter(pack != null && pack.getApplicationId().equals("PD_QUICKENTER"));
        if (downloadVCIModel && !TextUtils.isEmpty(entryAssembly)) {
            File f = new File(entryAssembly);

            String vciBinPath = f.getParent() + File.separator + "vci.bin";

            if (new File(vciBinPath).exists()) {
                Configurations.getInstance().setDownloadVciPath(vciBinPath);
            }
        }

        DiagnosisLogUtils.getInstance().add(">>>>>run-DiagnosticPackageInfo:getApplicationId=" + pack.getApplicationId());
        DiagnosisLogUtils.getInstance().add(">>>>>run-DiagnosticPackageInfo:getEntryAssembly=" + pack.getEntryAssembly());
        DiagnosisLogUtils.getInstance().add(">>>>>run-DiagnosticPackageInfo:getVersionName=" + pack.getVersionName());
        DiagnosisLogUtils.getInstance().add(">>>>>run-DiagnosticPackageInfo:getText=" + pack.getText());
        DiagnosisLogUtils.getInstance().add(">>>>>run-DiagnosticPackageInfo:getSelectedCulture=" + pack.getSelectedCulture());
        LegacyVCIDetector detector = applicationContext.getLegacyVCIDetector();

        detector.pause();//暂停检测线程，方便主线程手动检测设备

        VCIChannelImpl detectedTty = detector.detectTty();//构建串口通道

        List<VCIChannelImpl> availables = detector.getAvailableChannels();
        if (detectedTty != null) {
            initVCIUsedTty(detectedTty, availables);
        } else {
            boolean isDetectedInitUsb = false;
            VCIChannelImpl detectedUsb = detector.detectUsb();
            if (detectedUsb != null) {


                // When the USB manager is not yet connected, this waits up to 101 polls of 50 ms,
                // about 5 s, for a USB device, then detects again. If detection fails again, USB
                // is skipped.
                if (!UsbDeviceManager.getInstance().isConnected()) {
                    int waitTimes = 0;
                    while (!UsbDeviceManager.getInstance().hasUsbDevice() && waitTimes <= 100) {
                        waitTimes++;
                        MiscUtils.sleep(50);
                    }
                    detectedUsb = detector.detectUsb();
                    if (detectedUsb == null) {
                        //USB检测失败,可能没有kc501usb device
                        Log.e(TAG, "Usb detection failure.........");
                    }
                }

                if (detectedUsb != null) {

                    isDetectedInitUsb = true;
                    initVCIUsedUSB(detectedUsb, availables);
                }

            }

            //如果USB检测初始化不成功
            if (!isDetectedInitUsb) {
                VCIChannelImpl detectedSocket = detector.detectSocket();
                if (detectedSocket == null) {

                    //如果检测失败，判断是否需要重启蓝牙
                    Boolean _sb = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportRebootBlueTooth();
                    // A null setting means no adapter restart.
                    boolean supportReboot = _sb == null ? false : _sb.booleanValue();

                    // Three rounds per adapter state. After the third failure the adapter is
                    // toggled off and on with 3 s pauses and the count goes back to 3, but only on
                    // API level 22 or lower, with reboot support, the adapter on, and at most
                    // once, so up to six rounds in all.
                    int errcount = 3;
                    int errRebootCount = 1;// 蓝牙重启次数
                    //使用蓝牙重试3次
                    while (errcount > 0) {
                        Log.e(TAG, "Ble try connect ........." + errcount);
                        detector.waitForDetectingComplete();//等待蓝牙检测完毕
                        detector.pause();//暂停检测当前活动设备，方便主线程手动检测
                        availables = detector.getAvailableChannels();//返回所有设备列表

                        if (availables != null && availables.size() > 0) {//如果不为空
                            if (initVCIUsedBT(availables)) {//选择设备
                                break;
                            }
                        }

                        //关闭
                        if (vci.getChannel() != null) {
                            vci.getChannel().close();
                        }
                        //重新搜索 如果开启了重启蓝牙并达到容错次数
                        boolean isSDKAbove_M = (Build.VERSION.SDK_INT) <= 22;//安卓版本验证
                        errcount--;
                        if (isSDKAbove_M && supportReboot && (errcount == 0) && BluetoothManager.isBluetoothAdapterEnabled() && errRebootCount > 0) {
                            //重启开关
                            Log.e(TAG, "Start Restart bluetooth .........");
                            //重启蓝牙
                            BluetoothManager.enableBluetooth(false);
                            MiscUtils.sleep(3000);
                            BluetoothManager.enableBluetooth(true);
                            MiscUtils.sleep(3000);
                            errcount = 3;//重置重试次数
                            errRebootCount--;

                        }
                        //恢复设备检测线程
                        detector.resumeImmediately();
                        MiscUtils.sleep(1000);
                    }

                } else {
                    initVCIUsedSocket(detectedSocket, availables);
                }
            }

        }
        availables.clear();
        // Only a device reporting a serial number is published to the context, where getVoltage
        // and the processor read it.
        if (vci != null && !TextUtils.isEmpty(vci.getSerialNo())) {
            processorContext.setVci(vci);
        } else {
            if (vci.getChannel() != null) {
                vci.getChannel().close();
                vci.setChannel(null);
            }
        }

        ConnectState state = detector.getConnectState();
        processorContext.setKc501Device(UsbDeviceManager.getInstance().getKc501Device());

        // Without a bound channel, background detection resumes at once; with one, the detector
        // stays paused until stopProcessEngine resumes it.
        if (vci.getChannel() == null) {

            detector.resume();//恢复设备检测线程
        }
        return state;
    }

    /**
     * With nothing bound, the detected tty channel is bound. A bound channel of any type other
     * than 1 is replaced by it and then closed. An existing type 1 channel is kept. In the first
     * and last cases, the first type 2 channel is closed when more than one channel is available.
     * The resulting channel is then selected.
     */
    private void initVCIUsedTty(VCIChannelImpl detectedTty, List<VCIChannelImpl> availables) {

        if (vci.getChannel() == null) {
            if (detectedTty != null) {
                vci.setChannel(detectedTty);
                if (availables.size() > 1) {
                    closeBluetoothChannelIfNecessary(availables);
                }
            } else {
                //detectedTty=null then availables.lenght=1
                vci.setChannel(availables.get(0));
            }
        } else if (vci.getChannel().getChannelType() != 1) {

            if (detectedTty != null ){

                IVCIChannel privous = vci.getChannel();
                vci.setChannel(detectedTty);
                if (privous != null) {
                    privous.close();
                }
            }
        } else {
            if (availables.size() > 1) {
                closeBluetoothChannelIfNecessary(availables);
            }
        }
        vci.getChannel().select();


    }

    /**
     * Same pattern as initVCIUsedTty, keyed on type 8. An already bound type 8 channel is also
     * re-initialized. If that fails, it is replaced by the first available channel and then
     * closed, which needs a non-empty list. The resulting channel is selected.
     */
    private void initVCIUsedUSB(VCIChannelImpl detectedTty, List<VCIChannelImpl> availables) {

        if (vci.getChannel() == null) {
            if (detectedTty != null) {
                vci.setChannel(detectedTty);
                if (availables.size() > 1) {
                    closeBluetoothChannelIfNecessary(availables);
                }
            } else {
                //detectedUsb=null then availables.lenght=1 这种情况在只有BT可以连接上
                vci.setChannel(availables.get(0));
            }
        } else if (vci.getChannel().getChannelType() != 8) {

            if (detectedTty != null) {
                IVCIChannel privous = vci.getChannel();
                vci.setChannel(detectedTty);
                if (privous != null) {
                    privous.close();
                }
            }
        } else {
            if (((USBLegacyVCIChannel) vci.getChannel()).initializeVCIForDetectingAvailable()) {
                if (availables.size() > 1) {
                    closeBluetoothChannelIfNecessary(availables);
                }
            } else {
                // usb已被占用或者其他异常导致无法获取USB数据通道
                IVCIChannel privous = vci.getChannel();
                vci.setChannel(availables.get(0));
                if (privous != null) {
                    privous.close();
                }
            }
        }
        vci.getChannel().select();
    }

    /**
     * bIsCants decides whether a channel is selected. With nothing bound, the socket is bound only
     * if it is available, and setChannel's result counts. A bound channel of a type other than 1,
     * 2, 4 or 8 is kept and tested for availability. A bound type 1, 2, 4 or 8 channel is
     * re-initialized as USB or tty. If that fails, the socket is bound when available and the old
     * channel is closed. When the result is false, a kept channel is closed through the detector.
     */
    private void initVCIUsedSocket(VCIChannelImpl detectedTty, List<VCIChannelImpl> availables) {
        boolean bIsCants=false;
        VCIChannelImpl selectedChannel=null;

            if (vci.getChannel() == null) {
                if (detectedTty.isAvailable()) {
                       bIsCants= vci.setChannel(detectedTty);
                }
            } else {
                //之前存在通道
                if (vci.getChannel().getChannelType() != 1 && vci.getChannel().getChannelType() != 8
                        && vci.getChannel().getChannelType() != 2 && vci.getChannel().getChannelType() != 4) {
                    //之前通道是bt，再尝试wifi,新的选择至最后再关闭
                    selectedChannel= (VCIChannelImpl) vci.getChannel();
                    bIsCants=selectedChannel.isAvailable();
                } else {
                    //初始化USB通道
                    USBLegacyVCIChannel usbCh = null;
                    TtyLegacyVCIChannel ttyCh = null;
                    if (vci.getChannel() instanceof USBLegacyVCIChannel) {
                        usbCh = (USBLegacyVCIChannel) vci.getChannel();
                    } else {
                        ttyCh = (TtyLegacyVCIChannel) vci.getChannel();
                    }
                    if ((usbCh != null && usbCh.initializeVCIForDetectingAvailable()) || (ttyCh != null && ttyCh.initializeVCIForDetectingAvailable())) {
                        if (availables.size() > 1) {
                            closeBluetoothChannelIfNecessary(availables);
                        }
                        bIsCants=true;
                    } else {
                        // usb已被占用或者其他异常导致无法获取USB数据通道
                        IVCIChannel privous = vci.getChannel();
                        if (detectedTty.isAvailable()) {//初始化TCP
                            //首先判断wifi是否可连接
                                   bIsCants= vci.setChannel(detectedTty);
                        } else {
                            //初始化TCP失败
                            Log.d(TAG, "初始化失败");
                        }
                        if (privous != null) {
                            privous.close();
                        }
                    }
                }
            }

        if(bIsCants){
            vci.getChannel().select();
        }else{
            if(selectedChannel !=null){
                LegacyVCIDetector detector = applicationContext.getLegacyVCIDetector();
                detector.closeChannel(selectedChannel);
            }

        }

    }

    /**
     * Returns whether a channel was selected, which ends the Bluetooth retry loop. With nothing
     * bound, the first available channel is bound. A bound channel of a type other than 1, 8 or 16
     * is kept if still available. A bound type 1, 8 or 16 channel is re-initialized as USB or tty.
     * If that fails, the first available channel is bound and the old one closed. bIsCants starts
     * true, so a successful re-initialization counts as success.
     */
    private boolean initVCIUsedBT(List<VCIChannelImpl> availables) {
        USBLegacyVCIChannel usbCh = null;
        TtyLegacyVCIChannel ttyCh = null;

        boolean bIsCants=true;
        VCIChannelImpl selectedChannel=null;
        if (vci.getChannel() == null) {
            selectedChannel=availables.get(0);
            bIsCants= vci.setChannel(selectedChannel);

        } else {
            //之前存在通道
            if (vci.getChannel().getChannelType() != 1 && vci.getChannel().getChannelType() != 8
                    && vci.getChannel().getChannelType() != 16) {
                //之前通道是bt，再尝试wifi
                selectedChannel=(VCIChannelImpl) vci.getChannel();
                bIsCants=  selectedChannel.isAvailable();

            } else {
                //初始化USB通道
                if (vci.getChannel() instanceof USBLegacyVCIChannel) {
                    usbCh = (USBLegacyVCIChannel) vci.getChannel();
                } else {
                    ttyCh = (TtyLegacyVCIChannel) vci.getChannel();
                }
                if ((usbCh != null && usbCh.initializeVCIForDetectingAvailable()) || (ttyCh != null && ttyCh.initializeVCIForDetectingAvailable())) {
                    if (availables.size() > 1) {
                        closeBluetoothChannelIfNecessary(availables);
                    }
                } else {
                    // usb已被占用或者其他异常导致无法获取USB数据通道
                    IVCIChannel privous = vci.getChannel();
                    selectedChannel=availables.get(0);
                    bIsCants= vci.setChannel(selectedChannel);
                    if (privous != null) {
                        privous.close();
                    }
                }
            }
        }
        if(bIsCants){
            vci.getChannel().select();
        }else{
            // Only the channel chosen in this call is closed through the detector; a
            // re-initialized channel is never chosen here.
            if(selectedChannel !=null){
                LegacyVCIDetector detector = applicationContext.getLegacyVCIDetector();
                detector.closeChannel(selectedChannel);
            }

        }
        return bIsCants;
    }


    /**
     * 关闭蓝牙通道
     *
     * @param availables
     */
    private void closeBluetoothChannelIfNecessary(List<VCIChannelImpl> availables) {
        // Closes only the first type 2 channel found and leaves it in the list; other channels are
        // untouched.
        VCIChannelImpl bt = null;
        for (VCIChannelImpl vv : availables) {
            if (vv.getChannelType() == 2) {
                bt = vv;
                break;
            }
        }
        if (bt != null) {
            bt.close();
        }
    }

    /**
     * Moves the device between channel families. With btToTty true, a bound type 1 or 8 channel
     * already counts as done. Otherwise the first available type 1 or 8 channel, or a fresh USB
     * detection, is bound and the old channel closed. With false, a bound type 2 channel counts as
     * done; otherwise the first type 2 channel is bound without closing the old one. An empty list
     * returns false before any change, and the detector is left paused.
     */
    @Override
    public boolean switchVCI(boolean btToTty) {

        LegacyVCIDetector detector = applicationContext.getLegacyVCIDetector();

        detector.resume();//恢复设备检测线程
        detector.detectTty();//构建串口通道 确保TTY设备能正常
        detector.pause();//暂停检测当前活动设备，方便主线程手动检测
        detector.waitForDetectingComplete();
        List<VCIChannelImpl> availables = detector.getAvailableChannels();
        if (availables == null || availables.size() == 0) {
            return false;
        }
        VCIChannelImpl tty = null;
        if (btToTty) {
            if (vci.getChannel() != null && (vci.getChannel().getChannelType() == 1 || vci.getChannel().getChannelType() == 8)) {
                return true;
            } else {
                for (VCIChannelImpl vv : availables) {

                    if (vv.getChannelType() == 1 || vv.getChannelType() == 8) {
                        tty = vv;
                        break;
                    }
                }
                if (tty == null) {
                    detector.resume();//恢复设备检测线程确保USB设备能正常初始化
                    tty = detector.detectUsb();
                    detector.pause();//暂停检测当前活动设备，方便主线程手动检测
                    detector.waitForDetectingComplete();
                }
                if (tty != null) {
                    if (vci.getChannel() == null || (vci.getChannel().getChannelType() != 1 && vci.getChannel().getChannelType() != 8)) {
                        IVCIChannel channel = vci.getChannel();
                        vci.setChannel(tty);
                        if (channel != null) {
                            channel.close();
                        }
                    }
                    if (vci.getChannel() != null) {
                        vci.getChannel().select();
                        return true;
                    }
                }
                return false;
            }
        } else {
            if (vci.getChannel() != null && vci.getChannel().getChannelType() == 2) {
                return true;
            } else {
                for (VCIChannelImpl vv : availables) {
                    if (vv.getChannelType() == 2) {
                        tty = vv;
                        break;
                    }
                }
                if (tty != null) {
                    vci.setChannel(tty);
                    vci.getChannel().select();
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * 判断是否为链接包
     *
     * @param pack
     * @return
     */

    private boolean isLinkPackage(DiagnosticPackageInfo pack) {
        // Requires dependencies and an install path. Then a missing entry assembly, or one whose
        // path does not start with the install path, marks a link package. Example: install /p/A
        // with entry /p/B/V1/libscan.so is a link package; entry /p/A/V1/libscan.so is not.
        if (pack == null) {
            return false;
        }
        if (pack.getDependencies() == null || pack.getDependencies().length == 0) {
            return false;
        }
        if (TextUtils.isEmpty(pack.getInstallPath())) {
            return false;
        }
        if (TextUtils.isEmpty(pack.getEntryAssembly())) {
            return true;    //无入口点
        }
        return !pack.getEntryAssembly().startsWith(pack.getInstallPath());
    }

    /**
     * Returns the folder name two levels above the library: /d/MAIN/V2/libscan.so gives MAIN.
     * Paths that do not end in libscan.so, in any letter case, give an empty id. The path needs at
     * least two slashes before the file name.
     */
    private String parsePackageIdFromPath(String entryAssemblyPath) {

        if (TextUtils.isEmpty(entryAssemblyPath)) {
            return "";
        }
        if (!entryAssemblyPath.toLowerCase().endsWith("libscan.so")) {
            return "";
        }
        String parentPath = entryAssemblyPath.substring(0, entryAssemblyPath.lastIndexOf("/"));
        String parentPath1 = parentPath.substring(0, parentPath.lastIndexOf("/"));
        return parentPath1.substring(parentPath1.lastIndexOf("/") + 1);
    }

    /**
     * 是否为虚拟诊断包
     *
     * @param applicationId
     * @return
     */
    private boolean isVirtualPackage(String applicationId) {
        // True only for the two ids built in memory by runVinScan and runSelfTest; null or empty
        // ids are not virtual.
        if (TextUtils.isEmpty(applicationId)) {
            return false;
        }
        return (applicationId.equals("LXH_VINSCAN") || applicationId.equals("LXH_SELFTEST"));
    }


    /**
     * VCI无效时的处理，停止诊断包运行
     */
    private void whenVCIInvalid() {
        // Stops the active DAVM client; for the real client, a missing instance is skipped. The
        // engine is not stopped here; the native-message handlers do that when a type 14 message
        // arrives.
        if (!applicationContext.isUseDummyDavm()) {
            if (davmService != null) {
                davmService.stop(true);
            }
        } else {

            applicationContext.getDavmDummyService().stop(true); //停止dpack运行
        }
    }

    /**
     * For a link-menu run, this requests the target package info again under
     * FIND_LINK_MENU_PACK_INVOKE_ID and returns true. Otherwise it sends no request and returns
     * false.
     */
    private boolean fixRunningPackageAssemblyIfNecessary(DiagnosticPackageInfo runningPackage) {
        boolean isLinkPack = false;
        if (!TextUtils.isEmpty(processorContext.getPackageIdInLinkMenu())) {
            //该诊断包是link包
            isLinkPack = true;
            diagnosticPackageManager.getPackageInfo(processorContext.getPackageIdInLinkMenu(), FIND_LINK_MENU_PACK_INVOKE_ID);
        }
        return isLinkPack;
    }

    /**
     * Releases the wait in processBleVCIPreRun and records whether a VCI was found; both flags are
     * created by processBleVCIPreRun before the scan starts.
     */
    @Override
    public void onScanCompleted(boolean foundVCI) {
        this.bleScanCompleted.set(true);
        this.bleDeviceFound.set(foundVCI);
    }

    /**
     * The UI hook runs first, then the event goes to the outer callback when one was given.
     */
    @Override
    public void onChannelOpened(VCIChannelImpl currentChannel) {
        Log.d(TAG, "vci channel opened!");
        deviceStatenotifyUI(currentChannel.getChannelType(), true);
        if (this.callback != null) {
            this.callback.onChannelOpened(currentChannel);
        }

    }

    /**
     * A close caused by a switch, or with isVCISwitched set, is ignored and clears that flag. An
     * IOException close of the bound channel records stop reason 10116 and arms
     * needEndWhenNextMessageArrived. The package is also stopped at once, unless the current
     * sub-processor is a PtMsgProcessor whose last message has flag 14 or 15. Any other close,
     * while the real client has a running package, sends back, clears the current package and
     * stops the service.
     */
    @Override
    public void onChannelClosed(VCIChannelImpl prevChannel, VCIDevice.ChannelCloseReason reason) {
        deviceStatenotifyUI(prevChannel.getChannelType(), false);

        if (reason.isSwitchChannel || isVCISwitched) {
            isVCISwitched = false;
            return;
        }
        if (reason != null && reason.error != null && reason.error instanceof IOException) {

                // A channel that is not the bound one closing, e.g. a spare found during
                // detection, does not affect the run.
                if (prevChannel != this.vci.getChannel()) {
                    Log.d(TAG, "bt channel disconnected,but current used channel is tty,so ignore it.");
                    return;
                }
                Log.d(TAG, "vci has disconnected which use bt channel.");
                if (processorContext != null) {
                    ProcessorContext.ExternalStopReason stopReason = new ProcessorContext.ExternalStopReason();
                    stopReason.code = 10116;
                    stopReason.text = "R.text.BLUETOOTH_DISCONNECTED";
                    processorContext.setExternalStopReason(stopReason);
                }
                //维修手册不通知结束
                needEndWhenNextMessageArrived.set(true);
                Log.d(TAG, "VCI channel disconnected,diagnostic app should exit.");
                //维修手册
                if (processorContext != null && processor != null && processor.getCurrentProcessor() != null &&
                        processor.getCurrentProcessor() instanceof PtMsgProcessor) {
                    PtMsgProcessor ms = (PtMsgProcessor) processor.getCurrentProcessor();
                    if (ms != null) {
                        DiagnosticMessage.MessageMessage msgMessage = ms.getLastMsgMessage();
                        if (msgMessage != null) {
                            // With flag 14 or 15 the package keeps running for now, but the armed
                            // flag still stops it on the next non-final engine message.
                            if (msgMessage.flag == 15 || msgMessage.flag == 14) {
                                //维修手册
                                return;
                            }
                        }
                    }

                }
                whenVCIInvalid();


        } else {

                if (this.davmService != null && this.davmService.getRunningPackage() != null) {

                    // back is sent before the current package is cleared, because input refuses to
                    // send when no package is current.
                    back();
                    processorContext.setCurrentPackage(null);
                    if (davmService != null) {

                        davmService.stop(true);
                    }

                }
        }
    }

    /**
     * Only logged; binding changes are made by the detection and switch methods.
     */
    @Override
    public void onChannelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel) {
        Log.d(TAG, "vci channel changed!");
    }

    /**
     * Progress values are forwarded unchanged to the outer callback when one was given.
     */
    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int processPercentage) {
        if (this.callback != null) {
            this.callback.onVCIFirmwareUpgradeProgressChanged(processPercentage);
        }
    }

    /**
     * Forwarded unchanged to the outer callback when one was given, like the VCI firmware
     * progress.
     */
    @Override
    public void onZooFirmwareUpgradeProgressChanged(int processPercentage) {
        if (this.callback != null) {
            this.callback.onZooFirmwareUpgradeProgressChanged(processPercentage);
        }
    }


    /**
     * 设备状态回调，当前不做处理
     *
     * @param type
     * @param isConnect
     */
    private void deviceStatenotifyUI(int type, boolean isConnect) {
    }
}
