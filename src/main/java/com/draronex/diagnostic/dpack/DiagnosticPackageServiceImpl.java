/*
 * Serves the package API. doInvoke maps an API name and its comma-separated parameter string to
 * install, uninstall, info lookup, package tree, run/stop bookkeeping or culture change. Install
 * and uninstall go to the shared PackageInstaller with an InstallerUserState JSON as user data.
 * When the installer reports back through the PackageInstallListener callbacks, that state is
 * decoded to find the client session and invoke id, and the result is sent as a
 * DiagnosticPackageServiceNotification. Info, run and stop read and merge entries in the
 * installer's package cache under its selected culture. Tree requests run one reused
 * PackageTreeTask on a two-thread executor group.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.diagnostic.dpack.cache.AbstractPackageCache;
import com.draronex.diagnostic.framework.DefaultRecordCache;
import com.draronex.diagnostic.framework.DefaultSession;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.diagnostic.framework.NotificationQueueManager;
import com.draronex.diagnostic.framework.NotificationSchedulerManager;
import com.draronex.diagnostic.framework.ServiceImplBase;
import com.draronex.diagnostic.framework.DateFormatter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;

import app.install.PackageInstaller;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.concurrent.atomic.AtomicBoolean;

import app.install.PackageInstallListener;

public class DiagnosticPackageServiceImpl extends ServiceImplBase implements PackageInstallListener {

    private static final String TAG = "DiagPackServiceImpl";
    public static final String SERVICE_API_INSTALL = "draronex.dpack.install";
    public static final String SERVICE_API_UNINSTALL = "draronex.dpack.uninstall";
    public static final String SERVICE_API_GET_PACKAGE = "draronex.dpack.getpackage";
    public static final String SERVICE_API_GET_PACKAGE_TREE = "draronex.dpack.getpackagetree";
    public static final String SERVICE_API_RUN = "draronex.dpack.run";
    public static final String SERVICE_API_STOP = "draronex.dpack.stop";
    public static final String SERVICE_API_SET_CULTURE = "draronex.dpack.setculture";


    private Context context;
    private PackageInstaller packageInstaller;
    private PackageTreeTask packageTreeRunner;
    /**
     * Package-private so DiagnosticPackageService.onDestroy can shut the group down.
     */
    EventExecutorGroup executors;
    private String culture;

    public DiagnosticPackageServiceImpl(Context context, String culture, DefaultRecordCache clientRegistry, NotificationQueueManager serviceRegistry, NotificationSchedulerManager processor) {
        super(clientRegistry, serviceRegistry, processor);
        this.context = context;
        this.culture = culture;
        // shared installer instance; an existing one only switches to the new culture
        synchronized (PackageInstaller.class) {
            if (PackageInstaller.instance == null) {
                PackageInstaller.instance = new PackageInstaller(context, culture);
            } else {
                PackageInstaller.instance.setCulture(culture);
            }
            this.packageInstaller = PackageInstaller.instance;
        }
        // Check-then-add under the installer's lock keeps this impl in the listener list at most
        // once, even when several impls register concurrently.
        synchronized (this.packageInstaller) {
            if (!this.packageInstaller.listeners.contains(this)) {
                this.packageInstaller.listeners.add(this);
            }
        }
        // One task object serves every tree request. Its running flag, starting false, decides in
        // getPackageTree whether a new request is submitted.
        this.packageTreeRunner = new PackageTreeTask();
        this.packageTreeRunner.running = new AtomicBoolean(false);
        this.packageTreeRunner.installer = this.packageInstaller;
        // Two worker threads serve the tree task, until the service's onDestroy shuts them down.
        this.executors = new DefaultEventExecutorGroup(2);
    }

    @Override
    public void onRegistered(DefaultSession session) {
        // Links the session back to this implementation when it registers.
        session.service = this;
    }

    @Override
    public void onUnregister(DefaultSession session) {

    }

    @Override
    public boolean doInvoke(DefaultSession session, String api, String param, String invokeId) {
        // Each case returns the handler's own result, and an unknown API name returns false.
        // Parsing here is not inside a try, so a null or short param string throws out of
        // doInvoke.
        switch (api){
            case SERVICE_API_INSTALL:
                // The format is "name,code,overwrite[,requestInfo]". For example "pkgA,7,1" gives
                // name pkgA, code 7, overwrite true and null request info. Any overwrite value
                // other than "1" means false.
                String[] vals = param.split(",");
                return this.install(session, api,  vals[0], vals[1], vals[2].equals("1"), invokeId, vals.length > 3 ? vals[3] : null);
            case SERVICE_API_UNINSTALL:
                return this.uninstall(session, api, param, invokeId);
            case SERVICE_API_GET_PACKAGE:
                return this.getPackageInfo(session, api, param, invokeId);
            case SERVICE_API_GET_PACKAGE_TREE:
                return this.getPackageTree(session, api, invokeId);
            case SERVICE_API_RUN:
                // The format is "packageId,timestamp". The timestamp must match the pattern that
                // run parses.
                String[] pars = param.split(",");
                return this.run(pars[0], pars[1]);
            case SERVICE_API_STOP:
                return this.stop(param);
            case SERVICE_API_SET_CULTURE:
                return this.setCulture(param);
        }
        return false;
    }

    public PackageInstaller getPackageInstaller(){
        return this.packageInstaller;
    }

    /**
     * Returns whatever requestInstall reports, which only says whether the request was accepted.
     * The actual outcome reaches the client later through onPackageInstallCompleted, using the
     * serialized user state.
     */
    public boolean install(DefaultSession session, String api, String packageName, String packageCode, boolean overwrite, String invokeId, String requestInfoString){
        if(TextUtils.isEmpty(packageName)){
            return false;
        }
        try{
            InstallerUserState userState  = InstallerUserState.build(api, session.clientId, invokeId, requestInfoString);
            return this.packageInstaller.requestInstall(packageName, packageCode, userState.toString(), overwrite);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    public boolean uninstall(DefaultSession session, String api, String packageId, String invokeId){
        if(TextUtils.isEmpty(packageId)){
            return false;
        }
        // Posts the request to the installer's handler and returns true as soon as it is queued,
        // not when the uninstall finishes. The result comes back through
        // onPackageUninstallCompleted.
        HandlerMachine machine;
        Message message;
        try{
            InstallerUserState userState  = InstallerUserState.build(api, session.clientId, invokeId, null);
            // The installer is itself a HandlerMachine, so its handler receives the message.
            // Message code 1 with the "appId" and "userData" bundle keys is what this request
            // sends.
            machine = this.packageInstaller;
            if(TextUtils.isEmpty(packageId)){
                return false;
            }
            // uninstall request handled asynchronously by the installer's handler
            message = Message.obtain();
            message.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("appId", packageId);
            bundle.putString("userData", userState.toString());
            message.setData(bundle);
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        // A failure to post is swallowed and reported only as false.
        try{
            machine.getHandler().sendMessage(message);
            return true;
        }catch (Exception ex){
        }
        return false;
    }


    /**
     * Replies at once on the session's sender rather than through the installer. If findPackage
     * returns null, the notification still goes out with a null package and no error set. Only an
     * exception yields false.
     */
    private boolean getPackageInfo(DefaultSession session, String api, String packageId, String invokeId) {
        try {
            DiagnosticPackageInfo pack = ((AbstractPackageCache) this.packageInstaller.packageCache).findPackage(((AbstractPackageCache) this.packageInstaller.packageCache).selectedCulture, packageId);
            DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
            notification.setEventArguments(null);
            notification.setPackageInfo(pack);
            notification.setTree(null);
            notification.setCanceled(false);
            notification.setClientId(session.clientId);
            notification.setErrorCode(0);
            notification.setErrorText(null);
            notification.setHasError(false);
            notification.setServiceName(api);
            notification.setInvokeId(invokeId);
            session.sender.send(notification);
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * While a tree build is running, the request is dropped but true is still returned, so that
     * caller gets no reply from this call. The shared task's session, culture, invoke id and
     * service name are only overwritten when it is idle.
     */
    private boolean getPackageTree(DefaultSession session, String api, String invokeId) {
        if(!this.packageTreeRunner.running.get()) {
            this.packageTreeRunner.session = session;
            this.packageTreeRunner.culture = this.culture;
            this.packageTreeRunner.invokeId = invokeId;
            this.packageTreeRunner.serviceName = api;
            this.executors.submit(this.packageTreeRunner);
        }
        return true;
    }

    @Override
    public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments e) {
        // Decodes the user state back into the client id, service name and invoke id. It is then
        // cleared so the raw JSON is not forwarded in the event arguments.
        InstallerUserState ius = InstallerUserState.fromString(e.getUserState());
        e.setUserState(null);
        DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
        notification.setEventArguments(e);
        notification.setPackageInfo(null);
        notification.setTree(null);
        notification.setCanceled(false);
        notification.setClientId(ius.getClientId());
        notification.setErrorCode(e.getErrorCode());
        notification.setErrorText(e.getErrorText());
        // Only a positive error code counts as an error; zero or a negative code sends hasError
        // false.
        notification.setHasError(e.getErrorCode() > 0);
        notification.setServiceName(ius.getServiceName());
        notification.setInvokeId(ius.getInvokeId());
        // The client is found by the id stored at request time, so the reply goes to the session
        // that asked even if others are connected.
        DefaultSession session = (DefaultSession) this.getClientContainer().get(ius.getClientId());
        session.sender.send(notification);
    }

    @Override
    public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments e) {
        // Mirrors the install callback. The service name comes from the stored state, so the
        // client sees the uninstall API name and its own invoke id.
        InstallerUserState ius = InstallerUserState.fromString(e.getUserState());
        e.setUserState(null);
        DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
        notification.setEventArguments(e);
        notification.setPackageInfo(null);
        notification.setTree(null);
        notification.setCanceled(false);
        notification.setClientId(ius.getClientId());
        notification.setErrorCode(e.getErrorCode());
        notification.setErrorText(e.getErrorText());
        notification.setHasError(e.getErrorCode() > 0);
        notification.setServiceName(ius.getServiceName());
        notification.setInvokeId(ius.getInvokeId());
        DefaultSession session = (DefaultSession) this.getClientContainer().get(ius.getClientId());
        session.sender.send(notification);
    }

    /**
     * Records a launch on the cached package: it parses the timestamp with the "yyyy-MM-dd
     * HH:mm:ss" pattern, adds one to the launch count (4 becomes 5), marks the package running and
     * merges it back. A parse failure is caught before anything is merged and returns false, as
     * does an unknown package.
     */
    private boolean run(String packageId, String timeStamp){
        try {
            DiagnosticPackageInfo pack = ((AbstractPackageCache) this.packageInstaller.packageCache).findPackage(((AbstractPackageCache) this.packageInstaller.packageCache).selectedCulture, packageId);
            if(pack != null) {
                pack.setLastLaunchTime(DateFormatter.createFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp));
                pack.setLaunchedTimes(pack.getLaunchedTimes() + 1);
                pack.setRunning(true);
                ((AbstractPackageCache) this.packageInstaller.packageCache).mergeInfo(pack, false);
                return true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Only clears the running flag; the launch time and count stay as run left them.
     */
    private boolean stop(String packageId){
        try {
            DiagnosticPackageInfo pack = ((AbstractPackageCache) this.packageInstaller.packageCache).findPackage(((AbstractPackageCache) this.packageInstaller.packageCache).selectedCulture, packageId);
            if(pack != null) {
                pack.setRunning(false);
                ((AbstractPackageCache) this.packageInstaller.packageCache).mergeInfo(pack, false);
                return true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * An empty culture, or the same culture as before, leaves everything unchanged and still
     * returns true. A new culture updates the installer and is picked up by the next tree request
     * through this.culture.
     */
    private boolean setCulture(String culture){
        try {
            if(!TextUtils.isEmpty(culture) && !culture.equals(this.culture)) {
                this.culture = culture;
                this.packageInstaller.setCulture(culture);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

}
