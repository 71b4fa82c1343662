/*
 * Routes string-named actions from client sessions to a single diagnostic package runner held in
 * vm. doInvoke splits or parses the payload and calls run, ctrl, send or stop. run picks a runner
 * type from the package schema and application id, and send wraps the payload in a pooled
 * NativeMessage that is queued on the runner's responder host. vm and packageInfo are the shared
 * state: ctrl, send and stop return false while either is null, and a normal stop clears both. The
 * three-thread executor group is handed to every runner and is shut down only in dispose.
 */
package com.draronex.diagnostic.davm;

import diagnostic.service.BaseDiagnosticService;
import diagnostic.service.NativeDiagnosticService;
import diagnostic.service.ServiceNotifier;

import app.vm.VmSelfTestRunner;
import app.vm.VmV1Runner;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.selftest.SelfTester;
import com.draronex.diagnostic.framework.DefaultRecordCache;
import com.draronex.diagnostic.framework.DefaultSession;
import com.draronex.diagnostic.framework.BaseDevice;
import com.draronex.diagnostic.framework.MessageQueue;
import com.draronex.diagnostic.framework.NotificationQueueManager;
import com.draronex.diagnostic.framework.NotificationSchedulerManager;
import com.draronex.diagnostic.framework.ServiceImplBase;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.concurrent.atomic.AtomicBoolean;

public class DAVMServiceImpl extends ServiceImplBase {
    public static final String SERVICE_API_RUN = "draronex.davm.run";
    public static final String SERVICE_API_CTRL = "draronex.davm.ctrl";
    public static final String SERVICE_API_SEND = "draronex.davm.send";
    public static final String SERVICE_API_STOP = "draronex.davm.stop";

    private static final String TAG = "DAVMServiceImpl";

    private Context context;
    private BaseDiagnosticService vm;
    private EventExecutorGroup executors;

    private DiagnosticPackageInfo packageInfo;

    public DAVMServiceImpl(
            Context context,
            DefaultRecordCache mRecordCache,
            NotificationQueueManager mNotificationQueueManager,
            NotificationSchedulerManager notificationSchedulerManager) {
        super(mRecordCache, mNotificationQueueManager, notificationSchedulerManager);

        this.context = context;
        executors = new DefaultEventExecutorGroup(3);
    }

    /**
     * Needs a non-empty key and a loaded package; after that, the runner's shouldHandle decides
     * the result.
     */
    private boolean ctrl(String key, String value) {
        if (TextUtils.isEmpty(key) || vm == null || packageInfo == null) {
            return false;
        }

        return vm.shouldHandle(key, value);
    }

    private boolean run(DefaultSession session, DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null) {
            return false;
        }

        try {
            // "SchemaV2" packages get a NativeDiagnosticService directly. Other schemas choose by
            // application id, and only this branch checks for a runner that is still running.
            if (packageInfo.getSchema().equals("SchemaV2")) {
                vm = new NativeDiagnosticService(context, session.clientId, packageInfo, executors);
            } else {
                if (vm != null && vm.isRunning()) {
                    Log.d(TAG, "previous vm is running,force stop it now.");
                    stop(vm.packageInfo.getApplicationId(), false);
                }

                // The two self-test ids are wired by hand. The session client id becomes
                // startTime, which onUnregister compares. Each gets a fresh stop flag and a new
                // BaseDevice whose settings initialise the task. The last constructor argument is
                // 1 here and 0 below, and the engines differ: ServiceNotifier with the selected
                // culture here, SelfTester below.
                if (packageInfo.getApplicationId().equals("LXH_VINSCAN")) {
                    VmSelfTestRunner runner = new VmSelfTestRunner(context, packageInfo, executors, 1);
                    runner.startTime = session.clientId;
                    runner.stopFlag = new AtomicBoolean(false);
                    runner.initTask((runner.messenger = new BaseDevice()).getSettings());
                    runner.engine = new ServiceNotifier(context, packageInfo.getSelectedCulture(), runner);
                    vm = runner;
                } else if (packageInfo.getApplicationId().equals("LXH_SELFTEST")) {
                    VmSelfTestRunner runner = new VmSelfTestRunner(context, packageInfo, executors, 0);
                    runner.startTime = session.clientId;
                    runner.stopFlag = new AtomicBoolean(false);
                    runner.initTask((runner.messenger = new BaseDevice()).getSettings());
                    runner.engine = new SelfTester(context, runner);
                    vm = runner;
                } else {
                    vm = new VmV1Runner(context, session.clientId, packageInfo, executors);
                }
            }

            // Keeps a session the runner set for itself; otherwise attaches the invoking session.
            if (vm.session == null) {
                vm.session = session;
            }

            Log.i(TAG, "launching diagnostic package from thread[" + Thread.currentThread().getId() + "]");
            return vm.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean send(DefaultSession session, DAVMParameter parameter) {
        if (parameter == null || vm == null || packageInfo == null) {
            return false;
        }

        // Copies code, type and body into a pooled message. The size is the body length cast to
        // short, or 0 without a body, so a 40000-byte body gives size -25536.
        final byte[] messageContent = parameter.getMessageContent();
        final NativeMessage message = NativeMessage.newInstance();
        message.setBody(messageContent);
        message.setCode((byte) parameter.getMessageCode());
        message.setSize(messageContent == null ? (short) 0 : (short) messageContent.length);
        message.setType((byte) parameter.getMessageType());
        message.setVersion(NativeMessage.VERSION_1_0);

        // The parameter goes back to its pool as soon as its values are read, so it must not be
        // used after this point.
        parameter.recycle();

        // Without a responder nothing is queued. Otherwise the message goes onto the responder
        // host, which must be a MessageQueue or the cast throws.
        if (vm.responder == null) {
            Log.d(TAG, "vm writer is null.");
            return false;
        }

        ((MessageQueue) vm.responder.host).enqueue(message);
        return true;
    }

    private boolean stop(String applicationId, boolean forceful) {
        try {

            if (vm == null || packageInfo == null) {
                return false;
            }
            // Proceeds when the loaded package has no application id, whatever id is passed, or
            // when its id equals the given one. For example, loaded "A" with "B" passed returns
            // false.
            if (packageInfo.getApplicationId() == null && applicationId == null || packageInfo.getApplicationId() == null || packageInfo.getApplicationId().equals(applicationId)) {
                // A forceful stop sends an exit through sendExit, with started set true just for
                // that call, and keeps vm and packageInfo. A normal stop calls stop() and clears
                // both, so a new run can begin.
                if (forceful) {
                    vm.started = true;
                    vm.sendExit(true);
                    vm.started = false;
                } else {
                    vm.stop();
                    vm = null;
                    packageInfo = null;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Forcefully stops any loaded package, which keeps its references, then shuts the executor
     * group down gracefully unless it is already shutting down or terminated.
     */
    public void dispose() {
        if (packageInfo != null) {
            stop(packageInfo.getApplicationId(), true);
        }

        if (!executors.isShutdown() && !executors.isShuttingDown() && !executors.isTerminated()) {
            executors.shutdownGracefully();
        }
    }

    @Override
    public boolean doInvoke(DefaultSession session, String action, String payload, String extra) {
        switch (action) {
            case SERVICE_API_RUN:
                // A loaded package is first stopped normally; if that stop fails, the new run is
                // refused and the old package stays loaded.
                if (packageInfo != null && vm != null && !stop(packageInfo.getApplicationId(), false)) {
                    return false;
                }
                // packageInfo is replaced before run is called, so an unparsable payload leaves it
                // null and later ctrl, send and stop calls return false.
                packageInfo = DiagnosticPackageInfo.parseJSON(payload);
                if (packageInfo == null) {
                    return false;
                }
                return run(session, packageInfo);
            case SERVICE_API_CTRL: {
                // The payload is "key,value": "mode,on" calls ctrl("mode", "on"), while "mode" or
                // "mode," pass an empty value, because split drops trailing empty strings.
                String[] tmp = payload.split(",");
                if (tmp == null || tmp.length == 0) {
                    return false;
                }
                return ctrl(tmp[0], tmp.length > 1 ? tmp[1] : "");
            }
            case SERVICE_API_SEND: {
                return send(session, DAVMParameter.parseFromJson(payload));
            }
            case SERVICE_API_STOP: {
                // Needs exactly two fields, the application id and a flag where "1" means forceful
                // and anything else means normal, as in "APP,1".
                String[] tmp = payload.split(",");
                if (tmp == null || tmp.length != 2) {
                    return false;
                }
                return stop(tmp[0], tmp[1].equals("1"));
            }
        }

        return false;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * Each session that registers gets this implementation as its service.
     */
    @Override
    public void onRegistered(DefaultSession s) {
        s.service = this;
    }

    @Override
    public void onUnregister(DefaultSession session) {
        // Stops only when the leaving session's client id equals the runner's startTime, so
        // another client disconnecting leaves the package running.
        if (packageInfo != null && vm != null &&
                vm.startTime == session.clientId) {
            stop(packageInfo.getApplicationId(), false);
        }
    }

}
