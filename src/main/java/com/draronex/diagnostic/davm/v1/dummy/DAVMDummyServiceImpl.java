/*
 * Routes client calls by function name to the current package VM. "run" replaces any loaded VM
 * with one built from the given package info, "send" packs a parameter into a NativeMessage for
 * the VM, and "stop" and "ctrl" parse comma-separated text arguments. The vm and packageInfo
 * fields are the shared state, and send, stop and ctrl return false unless both are set. A
 * two-thread executor group made in the constructor is handed to every VM that run builds, and
 * dispose shuts it down after a forced stop.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import dummy.vmv1.DummyPackage;
import dummy.vmv1.DummySelfTestPackage;
import dummy.vmv1.DummyVinScanPackage;
import dummy.vmv1.DummyVmV1Callback;

import com.peldatix.selftest.SelfTester;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.BaseDevice;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import app.pelnezo.ClientRecord;
import app.pelnezo.DavmClientContainer;
import app.pelnezo.DavmServiceBase;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.concurrent.atomic.AtomicBoolean;

import diagnostic.service.ServiceNotifier;

/**
 * Hosts at most one package VM at a time. packageInfo and vm describe the current one, and the
 * "draronex.davm.*" calls in doInvoke act on it.
 */
public class DAVMDummyServiceImpl extends DavmServiceBase {

    /**
     * Set by the "run" call before run() builds the VM, and cleared together with vm only by a
     * non-forced stop; a forced stop leaves both in place.
     */
    private DiagnosticPackageInfo packageInfo;
    private Context context;
    private DummyPackage vm;
    private EventExecutorGroup executors;

    private final static String TAG = DAVMDummyServiceImpl.class.getSimpleName();

    public DAVMDummyServiceImpl(Context context, DavmClientContainer container) {
        super(container);
        this.context = context;
        // Two event-executor threads, shared by every VM this instance creates.
        executors = new DefaultEventExecutorGroup(2);
    }

    /**
     * Returns false for an empty control code or when no package is loaded; otherwise the VM's
     * handleLog result decides.
     */
    private boolean ctrl(String ctrlCode, String message) {
        if (TextUtils.isEmpty(ctrlCode)) {
            return false;
        }
        if (null == vm || packageInfo == null) {
            return false;
        }
        return vm.handleLog(ctrlCode, message);
    }

    /**
     * The application id selects the VM type: "LXH_VINSCAN" and "LXH_SELFTEST" get dedicated
     * packages, and any other id gets the generic callback VM. Each one records client.handle as
     * startedAt, which onUnregister compares later. Any exception is printed and turned into
     * false.
     */
    private boolean run(ClientRecord client, DiagnosticPackageInfo packageInfo) {
        if (null == packageInfo) {
            return false;
        }

        try {

            // Only schemas other than "SchemaV2" build a new VM here; for "SchemaV2" the vm field
            // is used as it stands.
            if (!packageInfo.getSchema().equals("SchemaV2")) {
                if (packageInfo.getApplicationId().equals("LXH_VINSCAN")) {
                    DummyVinScanPackage vinScanPackage = new DummyVinScanPackage(context, packageInfo, executors);
                    vinScanPackage.startedAt = client.handle;
                    vinScanPackage.running = new AtomicBoolean(false);
                    vinScanPackage.notifier = new ServiceNotifier(context, packageInfo.getSelectedCulture(), vinScanPackage);
                    vinScanPackage.timerThread = new HandlerThread("vintimer");
                    this.vm = vinScanPackage;
                    vinScanPackage.logPath = packageInfo.getEntryAssembly();
                } else if (packageInfo.getApplicationId().equals("LXH_SELFTEST")) {
                    DummySelfTestPackage selfTestPackage = new DummySelfTestPackage(context, packageInfo, executors);
                    selfTestPackage.startedAt = client.handle;
                    selfTestPackage.stopped = new AtomicBoolean(false);
                    // device is assigned before initTask receives its settings.
                    selfTestPackage.initTask((selfTestPackage.device = new BaseDevice()).getSettings());
                    selfTestPackage.selfTester = new SelfTester(context, selfTestPackage);
                    this.vm = selfTestPackage;
                } else {
                    this.vm = new DummyVmV1Callback(this.context, client.handle, packageInfo, executors);
                }
            }

            // A sender the VM already holds is kept; the calling client is filled in only when
            // none is set.
            if (null == vm.sender) {
                vm.sender = client;
            }

            return vm.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds a pooled NativeMessage with version 0x100, code and type narrowed to a byte, and size
     * narrowed to a short. For example, a 70000-byte body gives a size of 4464 after the cast, and
     * a null body gives 0. The message is recycled as soon as onEvent returns. The method returns
     * true whenever the checks pass and onEvent does not throw.
     */
    private boolean send(ClientRecord client, DAVMParameter parameter) {
        if (null == parameter || vm == null) {
            return false;
        }
        if (packageInfo == null) {
            return false;
        }
        boolean result = false;

        byte[] content = parameter.getMessageContent();
        NativeMessage msg = NativeMessage.newInstance();
        msg.setBody(content);
        msg.setCode((byte) parameter.getMessageCode());
        msg.setSize((short) (content == null ? 0 : content.length));
        msg.setType((byte) parameter.getMessageType());
        msg.setVersion((short) 0x100);

        vm.onEvent(msg);
        msg.recycle();

        result = true;

        return result;
    }

    /**
     * Matches when the loaded application id is null, whatever packageId is, or when it equals
     * packageId. A forced stop raises vm.forced only around stopPackage(true) and keeps vm and
     * packageInfo. A normal stop calls vm.stop() and then clears both. Returns true on a match,
     * and false on no match, no package or an exception.
     */
    private boolean stop(String packageId, boolean force) {
        try {
            if (this.vm != null && this.packageInfo != null) {
                if ((this.packageInfo.getApplicationId() == null && packageId == null)
                        || this.packageInfo.getApplicationId() == null
                        || this.packageInfo.getApplicationId().equals(packageId)) {
                    if (force) {
                        vm.forced = force;
                        vm.stopPackage(true);
                        vm.forced = false;
                    } else {
                        vm.stop();
                        vm = null;
                        packageInfo = null;
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The forced stop leaves the VM references set; the executor group is then shut down
     * gracefully unless it is already shutting down or finished.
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
    public boolean doInvoke(ClientRecord client, String func, Object param, String ai) {
        switch (func) {
            case "draronex.davm.run": {
                // A loaded package is stopped normally first; if that stop fails, the new package
                // is rejected and the old one stays loaded.
                if (null != this.packageInfo && null != this.vm) {
                    if (!stop(this.packageInfo.getApplicationId(), false)) {
                        return false;
                    }
                }

                // The field is overwritten even when param is null, and a param of another type
                // throws ClassCastException to the caller.
                this.packageInfo = (DiagnosticPackageInfo) param;
                if (this.packageInfo != null) {
                    return run(client, this.packageInfo);
                }

                return false;
            }
            case "draronex.davm.send": {
                return send(client, (DAVMParameter) param);
            }
            case "draronex.davm.stop": {
                // Expects "id,flag" with exactly two parts, where flag "1" means forced, so
                // "LXH_SELFTEST,1" calls stop("LXH_SELFTEST", true). Any other part count falls
                // through to false.
                String[] args = param.toString().split(",");
                if (null != args && args.length == 2) {
                    return stop(args[0], args[1].equals("1"));
                }
            }
            break;
            case "draronex.davm.ctrl": {
                // The first part is the control code and the second, if present, the message. An
                // empty param splits into one empty part, so it becomes ctrl("", "") and returns
                // false.
                String[] args = param.toString().split(",");
                if (null != args && args.length != 0) {
                    return ctrl(args[0], args.length > 1 ? args[1] : "");
                }
            }
            break;
        }

        return false;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    @Override
    public void onRegistered(ClientRecord client) {
        client.extra = this;
    }

    @Override
    public void onUnregister(ClientRecord client) {
        if (this.packageInfo != null && this.vm != null) {
            // Only the client whose handle started the VM stops it on unregistering; other clients
            // leave it running.
            if (this.vm.startedAt == client.handle) {
                stop(this.packageInfo.getApplicationId(), false);
            }
        }
    }
}
