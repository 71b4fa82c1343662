/*
 * Wraps a deferred action as a Runnable whose kind selects the branch of run and what target and
 * argument are cast to. Kind 0 creates or reuses the shared BluetoothDfuAdapter and starts it with
 * an OtaRequest listener, and 1 routes a CDSMessage to the current data stream page. Kind 2 shows
 * a message dialog or updates a status icon, 3 sets the status text, 4 forwards to a plugin auth
 * check, 5 reports an ECU file list to JavaScript, and 6 changes camera parameters. Kind 7
 * connects A2DP and HFP for a bonded device, and any other kind resets an OTA detector. Kind 1
 * posts a kind 3 task to the UI thread.
 */
package app.comm.channel;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;
import android.view.View;

import app.bluetooth3.A2dpHelper;
import app.cds.DataStreamFragment;
import app.dialog.ActionClickListener;
import app.dialog.ChannelConfig;
import app.dialog.MessageDialog;
import app.dialog.StatusIconUpdater;
import app.headset.HeadsetConnector;
import app.ota.OtaUpdateTask;
import app.peripheral.manager.BleConnection;
import app.vci.VciController;

import bluetooth.dfu.BluetoothDfuAdapter;

import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.DiagnosticEventBridge;
import com.peldatix.JavascriptEvent;
import com.peldatix.Sha256Response;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.MsgMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.dcloud.models.BraleViaListResult;
import com.draronex.dcloud.models.OperatingResult;

import java.io.Serializable;

import log.Logger2;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Runnable that performs one of several deferred tasks, chosen by kind.
 */
public final class ConnectionTask implements Runnable {

    /**
     * Chooses the branch of run: 0 to 7 have their own case and any other value takes the default
     * branch.
     */
    public final int kind;
    /**
     * Object the chosen branch acts on; its runtime type must match that branch's cast, e.g. a
     * DataStreamActivity for kinds 1 to 3, or run throws ClassCastException.
     */
    public final Object target;
    /**
     * Payload cast per kind; kinds 2 and 5 and the default branch tolerate null, while kind 1
     * dereferences it directly.
     */
    public final Object argument;

    /**
     * The kind is not validated, so an unlisted value silently runs the default branch.
     */
    public ConnectionTask(int type, Object target, Object argument) {
        this.kind = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Set only in kind 7 from HeadsetConnector.connect; it stays false when the device lookup
        // fails or the headset proxy isn't bound, which makes that branch log a failure.
        boolean hfpStarted = false;
        switch (this.kind) {
            case 0:
                OtaUpgrader upgrader = (OtaUpgrader) this.target;
                OtaUpdateTask task = (OtaUpdateTask) this.argument;
                Context context = upgrader.context;
                // Lazily creates the shared adapter; the second null check inside the class lock
                // keeps two threads that both saw null from each constructing one.
                if (BluetoothDfuAdapter.instance == null) {
                    synchronized (BluetoothDfuAdapter.class) {
                        if (BluetoothDfuAdapter.instance == null) {
                            BluetoothDfuAdapter.instance = new BluetoothDfuAdapter(context.getApplicationContext());
                        }
                    }
                }
                // The adapter is stored on the upgrader and its listener, an OtaRequest wrapping
                // upgrader and task, is set before start is called.
                BluetoothDfuAdapter adapter = BluetoothDfuAdapter.instance;
                upgrader.dfuAdapter = adapter;
                adapter.listener = new OtaRequest(upgrader, task);
                adapter.start(0x102);
                break;
            case 1:
                String pageNo = DataStreamActivity.currentSerial;
                DataStreamActivity activity = (DataStreamActivity) this.target;
                CDSMessage msg = (CDSMessage) this.argument;
                String title = msg.title;
                // The title update is posted as a kind 3 task to the UI thread, and only when
                // statusText exists, because kind 3 dereferences it.
                if (activity.statusText != null) {
                    activity.runOnUiThread(new ConnectionTask(3, activity, title));
                }
                app.chart.config.DataStreamFragment page = activity.currentPage;
                activity.currentPage = page;
                // For this page type currentMode becomes the message's item count, e.g. 12 items
                // gives 12; a null items array leaves it unchanged.
                if (page instanceof DataStreamFragment) {
                    if (msg.items != null) {
                        activity.currentMode = msg.items.length;
                    }
                }
                if (msg.showMode) {
                    Log.d("hsz", ">>>>>>>>>新页面:" + page.getClass().getName());
                }
                // The message reaches the page only while the recycler view is absent or not
                // visible; otherwise this task drops it. For a DataStreamFragment page,
                // commandPending is cleared afterwards.
                if (activity.recyclerView == null || activity.recyclerView.getVisibility() != View.VISIBLE) {
                    if (activity.currentPage != null) {
                        activity.currentPage.handleMessage(msg);
                    }

                    if (activity.currentPage instanceof DataStreamFragment) {
                        activity.commandPending = false;
                    }
                }
                break;
            case 2:
                pageNo = DataStreamActivity.currentSerial;
                Activity hostActivity = (DataStreamActivity) this.target;
                Serializable msg2 = (Serializable) this.argument;
                if (msg2 instanceof MsgMessage) {
                    MsgMessage msgData = (MsgMessage) msg2;
                    // Reduces to flag == 0: flag 0 gives 1, 1 == 0 is false, negated true, so the
                    // dialog shows; any non-zero flag skips it.
                    if (!((msgData.flag != 0 ? 0 : 1) == 0)) {
                        MessageDialog message = new MessageDialog();
                        message.setMessage(msgData.text);
                        message.titleText = msgData.title;
                        message.okListener = new ActionClickListener(hostActivity, 0);
                        message.show(hostActivity);
                    }
                } else if (msg2 instanceof ChannelConfig) {
                    // ChannelConfig posts a StatusIconUpdater with its channel type to the UI
                    // thread; other argument types and null do nothing.
                    int channelType = ((ChannelConfig) msg2).channelType;
                    hostActivity.runOnUiThread(new StatusIconUpdater(channelType, 0, hostActivity));
                }
                break;
            // Runs on the UI thread when posted by kind 1, which checks statusText first.
            case 3:
                ((DataStreamActivity) this.target).statusText.setText((String) this.argument);
                break;
            case 4:
                // Static plugin call with the JSON arguments as target and the Cordova callback as
                // argument.
                DiagnosticApplicationPlugin.invokeCheckFCAAutoAuthAccount((JSONArray) this.target, (CallbackContext) this.argument);
                break;
            case 5:
                DiagnosticEventBridge pub = (DiagnosticEventBridge) this.target;
                JavascriptEvent event = new JavascriptEvent<JavascriptEvent.ECUQCDataListFileResult>();
                JavascriptEvent.ECUQCDataListFileResult result2 = new JavascriptEvent.ECUQCDataListFileResult();
                OperatingResult ret = (OperatingResult) this.argument;
                // A non-null Result must be an BraleViaListResult; a missing result or missing
                // response is reported as error 20002.
                if (ret != null && ret.Result != null) {
                    result2.errorCode = 0;
                    result2.errorText = null;
                    result2.setEcuFiles(((BraleViaListResult) (ret.Result)).getEcuFiles());
                } else {
                    result2.errorCode = 20002;
                    result2.errorText = "ERR_CLOUD_CONNECTION_LOST";
                }
                // Success and error go out as the same event type, so the JavaScript side tells
                // them apart only by errorCode, 0 or 20002.
                event.setFrom("listFile");
                event.setCode("ECU_QC_DATA_LIST_FILE");
                event.setData(result2);
                pub.sendToJs(event.toString());
                break;

            // The camera instance arrives as target and the parameter callback as argument.
            case 6:
                ((CameraInstance) this.target).changeCameraParameters((CameraParametersCallback) this.argument);
                break;
            case 7:
                BleConnection connection = (BleConnection) this.target;
                // Profiles are connected only for a bonded device. The branch blocks its thread
                // for up to four 15 s waits, 60 s in all, so running it on the UI thread would
                // stall it.
                if (BleConnection.isBonded((BluetoothDevice) this.argument)) {
                    Logger2.assertLog("connect necessary profiles");
                    // The log messages pair state 2 with connected and 1 with connecting; profile
                    int a2dpState = A2dpHelper.instance.getConnectionState(BluetoothProfile.A2DP, connection.address);
                    // Leaves this block as soon as A2DP is known to be connected
                    a2dp:
                    {
                        // Three A2DP outcomes: connected skips the rest; connecting waits up to 15
                        // s on a2dpLock and leaves the block if now connected; any other state, or
                        // a wait that ends unconnected, issues connectA2dp.
                        if (BluetoothProfile.STATE_CONNECTED == a2dpState) {
                            Logger2.assertLog("A2DP already connected");
                        } else {
                            // wait(15000L) returns after 15 s, or earlier if a2dpLock is notified;
                            // an interrupt is only logged and the state is rechecked anyway.
                            if (BluetoothProfile.STATE_CONNECTING == a2dpState) {
                                Logger2.verboseIf("A2DP already connecting..., wait create A2DP result", true);
                                synchronized (connection.a2dpLock) {
                                    try {
                                        connection.a2dpLock.wait(15000L);
                                    } catch (InterruptedException e) {
                                        Logger2.info(e.getMessage());
                                    }
                                }
                                int waitedState = A2dpHelper.instance.getConnectionState(BluetoothProfile.A2DP, connection.address);
                                if (BluetoothProfile.STATE_CONNECTED == waitedState) {
                                    Logger2.verboseIf("A2DP Connected", true);
                                    break a2dp;
                                }
                                Logger2.assertLogIf(String.format("a2dpState = 0x%02X", waitedState), true);
                            } else {
                                Logger2.assertLogIf(String.format("a2dpState = 0x%02X", a2dpState), true);
                            }

                            // After a successful connect request the thread waits up to 15 s
                            // again; an unconnected result is only logged, and the HFP steps run
                            // regardless.
                            if (!A2dpHelper.instance.connectA2dp(connection.address)) {
                                Logger2.info("connect A2DP failed");
                            } else {
                                Logger2.assertLogIf("wait create A2DP result", true);
                                synchronized (connection.a2dpLock) {
                                    try {
                                        connection.a2dpLock.wait(15000L);
                                    } catch (InterruptedException e) {
                                        Logger2.info(e.getMessage());
                                    }
                                }
                                int newState = A2dpHelper.instance.getConnectionState(BluetoothProfile.A2DP, connection.address);
                                Logger2.assertLogIf(
                                        String.format(
                                                "a2dpState = 0x%02X", newState), true);
                                if (BluetoothProfile.STATE_CONNECTED != newState) {
                                    Logger2.infoIf("A2DP connect failed", true);
                                }
                            }
                        }
                    }

                    // HFP follows the A2DP pattern but records the decision in connectHfp:
                    // connected gives false; connecting waits up to 15 s and gives true only if
                    // still unconnected; any other state gives true.
                    int hfpState = A2dpHelper.instance.getConnectionState(BluetoothProfile.HEADSET, connection.address);
                    boolean connectHfp;
                    if (BluetoothProfile.STATE_CONNECTED != hfpState) {
                        if (BluetoothProfile.STATE_CONNECTING == hfpState) {
                            Logger2.verboseIf("HFP already connecting..., wait create hfp result", true);
                            synchronized (connection.hfpLock) {
                                try {
                                    connection.hfpLock.wait(15000L);
                                } catch (InterruptedException e) {
                                    Logger2.info(e.getMessage());
                                }
                            }
                            hfpState = A2dpHelper.instance.getConnectionState(BluetoothProfile.HEADSET, connection.address);
                            Logger2.assertLogIf(String.format(
                                    "hfpState = 0x%02X", hfpState), true);
                            if (BluetoothProfile.STATE_CONNECTED == hfpState) {
                                connectHfp = false;
                            } else {
                                Logger2.verbose("hfp back connect failed");
                                connectHfp = true;
                            }
                        } else {
                            connectHfp = true;
                        }
                    } else {
                        Logger2.assertLog("HFP already connected");
                        connectHfp = false;
                    }

                    if (connectHfp) {
                        Logger2.assertLogIf(
                                String.format("hfpState = 0x%02X", hfpState), true);
                        A2dpHelper helper = A2dpHelper.instance;
                        BluetoothDevice device = helper.getDevice(connection.address);
                        if (device != null) {
                            BluetoothHeadset headset = helper.headset;
                            // Without a bound headset proxy, bindProfile is requested and
                            // hfpStarted stays false, so this run logs a failure instead of
                            // waiting; a null device also leaves it false.
                            if (headset == null) {
                                Logger2.info("BluetoothHeadset service is not connected");
                                helper.bindProfile(BluetoothProfile.HEADSET);
                            } else {
                                hfpStarted = HeadsetConnector.connect(headset, device);
                            }
                        }
                        if (!hfpStarted) {
                            Logger2.info("connect Hfp failed");
                        } else {
                            Logger2.assertLogIf("wait create hfp result", true);
                            // The state is read after waiting on hfpLock for the connect result.
                            synchronized (connection.hfpLock) {
                                try {
                                    connection.hfpLock.wait(15000L);
                                } catch (InterruptedException e) {
                                    Logger2.info(e.getMessage());
                                }
                            }
                            int newHfpState = A2dpHelper.instance.getConnectionState(BluetoothProfile.HEADSET, connection.address);
                            Logger2.assertLogIf(String.format(
                                    "hfpState = 0x%02X", newHfpState), true);
                            // An unconnected state after the wait is only logged; the task makes
                            // no further attempt.
                            if (BluetoothProfile.STATE_CONNECTED != newHfpState) {
                                Logger2.verbose("hfp connect failed");
                            }
                        }
                    }
                } else {
                    Logger2.assertLogIf("device not bonded", true);
                }
                break;
            default:
                // Any unlisted kind lands here with a VciController target; a present response is
                // sent version strings "0" and "0" with false, and the OTA detector returns to
                // IDLE either way.
                VciController obj = (VciController) this.target;
                Sha256Response res = (Sha256Response) this.argument;
                if (res != null) {
                    res.sendVersionInfo("0", "0", false);
                }
                obj.otaDetector.state = OtaState.IDLE;
        }
    }

    /**
     * Shortcut for a kind 1 task, with the activity as target and argument as the CDSMessage that
     * run hands to the page.
     */
    public ConnectionTask(DataStreamActivity activity, CDSMessage message, CDSMessage argument) {
        this.kind = 1;
        this.target = activity;
        this.argument = argument;
    }

}
