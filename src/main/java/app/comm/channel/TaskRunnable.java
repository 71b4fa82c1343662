/*
 * Runs one of several deferred jobs chosen by taskId. Each job casts payload to the type it
 * expects, so a payload of the wrong type fails with ClassCastException. Job 0 reports an OTA-mode
 * timeout, job 1 tears down a data-stream screen and its message queue, and job 2 sets up the
 * hotspot link when more than one network interface exists. Job 6 checks the device's used channel
 * with a cloud service, and may move it, before checking VCI bins. Ids without their own case hand
 * a Runnable to TaskExecutor.
 */
package app.comm.channel;

import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draronex.diagnostic.framework.ChannelInfo;
import app.dialog.CdsMessageWorker;
import app.dialog.QueueHolder;
import app.executor.TaskExecutor;
import app.hotspot.ApInfo;
import app.hotspot.ApInfoReader;
import app.hotspot.BackgroundTask;
import app.hotspot.HostapdClient;
import app.hotspot.HotspotController;
import app.ota.ChannelWorker;
import R.StringHelper;
import animation.ProgressNotifier;
import animation.StartPage;
import vin.install.BroadcastInstallHandler;

import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.result.CheckUsedChannelResult;
import com.draronex.diagnostic.framework.ActivityStack;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.settings.AppState;
import com.draronex.settings.SettingsStore;

import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;

public final class TaskRunnable implements Runnable {

    /**
     * Interpreted per taskId: an OtaUpgrader, DataStreamActivity, ChannelWorker,
     * DiagnosticApplication, CallbackContext, MainActivity or StartPage, or for other ids a
     * Runnable.
     */
    public final Object payload;
    public final int taskId;

    public TaskRunnable(Object payload, int taskId) {
        this.taskId = taskId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Ids 0 to 6 select fixed jobs. Every other id, negative ones included, falls to default.
        switch (taskId) {
            //OtaUpgrader
            case 0: {
                OtaUpgrader upgrader = (OtaUpgrader) this.payload;
                // Only an upgrader still waiting for its OTA-mode device reports error 30002.
                // cleanUp sets IDLE before it nulls upgradeCallback, so a timeout that fires after
                // cleanup skips the call instead of reaching a null callback. A connectDevice that
                // has moved the state to OTA_MODE_DEVICE_FETCHED suppresses the report the same
                // way.
                if (upgrader.state == OtaState.WAITING_FOR_OTA_MODE_DEVICE) {
                    upgrader.upgradeCallback.onUpgradeError(30002, "enter ota mode timeout");
                }

                break;
            }
            case 1: {
                //DataStreamActivity
                DataStreamActivity target = (DataStreamActivity) payload;
                // The page map is captured now and cleared only after its fragments have been
                // removed below.
                HashMap<?, ? extends Fragment> streamPages = target.pageMap;
                if (target.appCore != null) {
                    target.appCore.shutdown();
                }

                ActivityStack.instance.remove(target);
                Log.e("DataStreamActivity", ">>>>>>>>>>>开始释放...");
                CdsMessageWorker queueWorker = QueueHolder.queueWorker;
                // The queue worker is shared through QueueHolder. Interrupting its thread and
                // dropping pending messages stops queued work for this screen, and its activity
                // and thread references are nulled only after the wait below.
                queueWorker.workerThread.interrupt();
                queueWorker.pendingMessages.clear();
                // wait until the worker thread has consumed the interrupt flag
                while (queueWorker.workerThread.isInterrupted()) {
                }
                queueWorker.activity = null;
                queueWorker.workerThread = null;
                Log.d(CdsMessageWorker.class.getName(), ">>>>>>>>>>>>>>>>queue quit ：close");
                Log.e("DataStreamActivity", ">>>>>>>>>>>移除Fragment...");

                try {
                    // All fragments are removed in one transaction. commitAllowingStateLoss
                    // proceeds even if the activity's state was already saved, where commit would
                    // throw IllegalStateException. An exception here abandons only the fragment
                    // removal; the rest of the teardown still runs.
                    FragmentTransaction transaction = target.getSupportFragmentManager().beginTransaction();
                    Iterator iterator = streamPages.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<?, ? extends Fragment> entry = (Map.Entry) iterator.next();
                        transaction.remove(entry.getValue());
                    }

                    transaction.commitAllowingStateLoss();
                } catch (Exception exception) {
                    ;
                }

                // Lists, history and page map are emptied before finish, so the finishing activity
                // no longer references their contents.
                target.listItems.clear();
                target.selectedItems.clear();
                target.pageHistory.clear();
                streamPages.clear();
                target.userInput = null;
                target.finish();
                break;
            }
            case 2: {
                ChannelWorker channelWorker = (ChannelWorker) payload;
                channelWorker.getClass();
                HotspotController.getInstance().getClass();
                int deviceCount = 0;

                try {
                    // If listing the interfaces fails, the count stays 0. With 0 or 1 interface
                    // the whole job does nothing.
                    deviceCount = Collections.list(NetworkInterface.getNetworkInterfaces()).size();
                } catch (SocketException exception) {
                    exception.printStackTrace();
                }

                if (deviceCount > 1) {
                    AppState appState = (AppState) channelWorker.target;
                    ApInfo bocshResponse = appState.productInfo.getUserProfile().getBocshResponse();
                    String serialNumber = ApInfoReader.readHotspotSerial();
                    // The second operand needs a non-empty stored ssid equal to the serial, which
                    // is possible only when the serial is non-empty too. So this branch is taken
                    // exactly when a hotspot serial was read, even if the stored ssid differs from
                    // it.
                    if (!TextUtils.isEmpty(serialNumber) || bocshResponse != null && !TextUtils.isEmpty(bocshResponse.ssid) && bocshResponse.ssid.equals(serialNumber)) {
                        ((HostapdClient) HotspotController.getInstance().client).serialNo = serialNumber;
                        HostapdClient client = (HostapdClient) HotspotController.getInstance().client;
                        // A background connect thread starts only when the client has no socket or
                        // an unconnected one, so an existing connection is reused.
                        if (client.socket == null || !((Socket) client.socket).isConnected()) {
                            Thread thread = new Thread(new BackgroundTask(client, 0));
                            thread.start();
                        }

                        HotspotController.getInstance().registered = channelWorker;
                        // A stored ApInfo that is missing its ssid or password is replaced by a
                        // new one whose ssid is the serial. It is saved through SettingsStore and
                        // then a broadcast is scheduled. A complete ApInfo is kept unchanged.
                        if (bocshResponse == null || TextUtils.isEmpty(bocshResponse.ssid) || TextUtils.isEmpty(bocshResponse.password)) {
                            bocshResponse = new ApInfo();
                            bocshResponse.ssid = serialNumber;
                            appState.productInfo.getUserProfile().setBocshResponse(bocshResponse);
                            appState.productInfo.getClass();
                            SettingsStore.save();
                            BroadcastInstallHandler receiver = (BroadcastInstallHandler) channelWorker.owner;
                            receiver.scheduleBroadcast(300L);
                        }
                    } else if (bocshResponse != null && !TextUtils.isEmpty(bocshResponse.ssid)) {
                        String msg = StringHelper.concatTwo("虚拟热点序列号:", serialNumber);
                        String tag = channelWorker.className;
                        Log.d(tag, msg);
                        if (TextUtils.isEmpty(serialNumber) || !bocshResponse.ssid.equals(serialNumber)) {
                            Log.d(tag, "打开虚拟热点....");
                            HotspotController dispatcher1 = HotspotController.getInstance();
                            ((HostapdClient) dispatcher1.client).serialNo = bocshResponse.ssid;
                            HotspotController.getInstance().openHotspot(channelWorker);
                        }
                    }
                }
                break;
            }
            case 3: {
                //DiagnosticApplication
                DiagnosticApplication application = (DiagnosticApplication) payload;
                application.settings.state.productInfo.getModelProfile().getSupportUMengSDK();
                break;
            }
            case 4: {
                org.apache.cordova.CallbackContext callbackContext = (CallbackContext) payload;
                DiagnosticApplicationPlugin.invokeStopScanVin(callbackContext);
                break;
            }
            case 5: {
                //MainActivity
                MainActivity activity = (MainActivity) payload;
                MainActivity.runLoadMainPage(activity);
                break;
            }
            case 6: {
                //StartPage
                StartPage startPage = (StartPage) payload;
                startPage.getClass();
                // The channel check runs only when isSmartBt holds, the device is activated and it
                // is not on the alternate channel. Otherwise the job goes straight to
                // startPage.checkVciBins at the end.
                if (AppUtils.isSmartBt() && DeviceCompat.isActivated(AppContextProvider.getContext()) && !DeviceCompat.isAlternateChannel()) {
                    ProgressNotifier progressReporter;
                    SettingsDispatcher settingsDispatcher;
                    AppState appCortex;
                    // Built once and cached in contextHolder, with the app state in prefsName and
                    // a ProgressNotifier for this start page in context. Later runs reuse it.
                    if (startPage.contextHolder == null) {
                        appCortex = startPage.application.settingsStore;
                        progressReporter = new ProgressNotifier(startPage);
                        settingsDispatcher = new SettingsDispatcher(3);
                        settingsDispatcher.prefsName = appCortex;
                        settingsDispatcher.context = progressReporter;
                        startPage.contextHolder = settingsDispatcher;
                    }

                    settingsDispatcher = startPage.contextHolder;
                    progressReporter = (ProgressNotifier) settingsDispatcher.context;
                    ChannelInfo usedChannel = DeviceCompat.getChannel();
                    if (usedChannel != null) {
                        Log.i("UsedChannelChecker", "check used channel start: " + usedChannel.isFromCache + "|" + usedChannel.name + "|" + usedChannel.host);
                        // A channel that came from the cache needs no server check, so VCI bins
                        // are checked at once and the job ends.
                        if (usedChannel.isFromCache) {
                            if (progressReporter != null) {
                                progressReporter.owner.checkVciBins();
                            }
                            break;
                        }
                    } else {
                        Log.i("UsedChannelChecker", "check used channel start. (Channel Empty)");
                    }

                    appCortex = (AppState) settingsDispatcher.prefsName;

                    checkChannel:
                    {
                        // Without app state or network, every server step is skipped and the
                        // stored channel is left untouched.
                        if (appCortex != null && appCortex.networkAvailable) {
                            String url = appCortex.productInfo.getModelProfile().getCloudPadServiceUri();
                            NetPadCloudAuthService responseHeader = new NetPadCloudAuthService(url);
                            // Each server step logs and gives up on a null result, an unsuccessful
                            // result or empty data. It then falls through to the code after the
                            // labelled block.
                            OperatingResult result = responseHeader.checkUsedCountry();
                            if (result == null) {
                                Log.i("UsedChannelChecker", "check used channel fail. (Result empty)");
                            } else if (!result.isSuccess()) {
                                Log.i("UsedChannelChecker", "check used channel fail. Error: " + result.ErrorCode);
                            } else {
                                Object data = result.Result;
                                if (data == null) {
                                    Log.i("UsedChannelChecker", "check used channel fail. (Data empty)");
                                } else {
                                    if (((CheckUsedChannelResult) data).isNeedChange()) {
                                        Log.i("UsedChannelChecker", "check used channel success. (Need change to " + ((CheckUsedChannelResult) result.Result).getTargetChannelName() + ")");
                                    } else {
                                        Log.i("UsedChannelChecker", "check used channel success. (No need change)");
                                    }

                                    // A move takes three calls in order: check, then change, then
                                    // ack. Both the change and the ack pass the host from
                                    // getRegionHost and the target name. Example: for target X
                                    // with host hX, only an OK ack saves {X, hX}, clears
                                    // channelCache and leaves through break checkChannel, skipping
                                    // the re-save below.
                                    if (((CheckUsedChannelResult) result.Result).isNeedChange()) {
                                        Object resultData = result.Result;
                                        if (resultData != null) {
                                            // From here url holds the target channel name, not the
                                            // service address.
                                            url = ((CheckUsedChannelResult) resultData).getTargetChannelName();
                                            String hostname = DeviceCompat.getRegionHost(url, "");
                                            String configUrl = appCortex.productInfo.getModelProfile().getCloudPadServiceUri();
                                            responseHeader = new NetPadCloudAuthService(configUrl);
                                            result = responseHeader.changeUsedCountry(hostname, url);
                                            if (result == null) {
                                                Log.i("UsedChannelChecker", "change used channel fail. (Result empty)");
                                            } else if (!result.isSuccess()) {
                                                Log.i("UsedChannelChecker", "change used channel fail. Error: " + result.ErrorCode);
                                            } else {
                                                data = result.Result;
                                                if (data == null) {
                                                    Log.i("UsedChannelChecker", "change used channel fail. (Data empty)");
                                                } else if (!((BooleanServiceResult) data).IsOK) {
                                                    Log.i("UsedChannelChecker", "change used channel fail. (Not OK)");
                                                } else {
                                                    Log.i("UsedChannelChecker", "change used channel success: " + url + "|" + hostname);
                                                    configUrl = appCortex.productInfo.getModelProfile().getCloudPadServiceUri();
                                                    responseHeader = new NetPadCloudAuthService(configUrl);
                                                    result = responseHeader.ackChangeUsedCountry(hostname, url);
                                                    if (result == null) {
                                                        Log.i("UsedChannelChecker", "ack change used channel fail. (Result empty)");
                                                    } else if (!result.isSuccess()) {
                                                        Log.i("UsedChannelChecker", "ack change used channel fail. Error: " + result.ErrorCode);
                                                    } else {
                                                        data = result.Result;
                                                        if (data == null) {
                                                            Log.i("UsedChannelChecker", "ack change used channel fail (Data empty)");
                                                        } else {
                                                            if (((BooleanServiceResult) data).IsOK) {
                                                                Log.i("UsedChannelChecker", "ack change used channel success: " + url + "|" + hostname);
                                                                usedChannel = new ChannelInfo();
                                                                usedChannel.name = url;
                                                                usedChannel.host = hostname;
                                                                Log.i("UsedChannelChecker", "ack change used channel success: " + usedChannel.name + "|" + usedChannel.host);
                                                                DeviceCompat.saveChannel(usedChannel);
                                                                DeviceCompat.channelCache = null;
                                                                break checkChannel;
                                                            }
                                                            Log.i("UsedChannelChecker", "ack change used channel fail (Result false)");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Reached when no move was needed or a change or ack step
                                    // failed. The channel read earlier is saved again and the
                                    // cache is cleared; with no channel the save is skipped.
                                    if (usedChannel != null) {
                                        Log.i("UsedChannelChecker", "check used channel update " + usedChannel.name + "|" + usedChannel.host);
                                        DeviceCompat.saveChannel(usedChannel);
                                        DeviceCompat.channelCache = null;
                                    } else {
                                        Log.i("UsedChannelChecker", "check used channel update skip");
                                    }
                                }
                            }
                        }
                    }

                    // Both branches call checkVciBins on the notifier's owner. Whatever the server
                    // answered, bins are checked whenever progressReporter is non-null.
                    usedChannel = DeviceCompat.getChannel();
                    if (usedChannel != null) {
                        if (progressReporter != null) {
                            progressReporter.owner.checkVciBins();
                        }
                    } else if (progressReporter != null) {
                        progressReporter.owner.checkVciBins();
                    }
                    break;
                }

                // Path for devices that skip the channel check.
                startPage.checkVciBins();
                break;
            }
            default: {
                // The runnable is removed from pendingTasks, where it is the key, before it is
                // submitted. It therefore no longer counts as pending once TaskExecutor.executor
                // has it.
                java.util.HashMap<?, ?> target = TaskExecutor.pendingTasks;
                Runnable runnable = (Runnable) payload;
                target.remove(runnable);
                TaskExecutor.executor.execute(runnable);
            }
        }
    }
}
