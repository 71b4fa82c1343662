/*
 * Binds to a shared-resource service and passes register, lock, unlock and event calls to it under
 * a client id, fanning the service's callbacks out to registered listeners. bind() starts the
 * connection through ServiceConnector, but the binder only arrives later in onResServiceConnected,
 * which registers this client through ResApplicantProxy and only then marks it connected. Until
 * then, every resource call returns an error code without contacting the service. If binding fails
 * and another package holds the service, dummy mode records requested locks and retries bind() on
 * a background thread when a start broadcast arrives. Once connected, the recorded locks are
 * registered and locked again.
 */
package com.draronex.sharedres_core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResApplicant implements IResApplicantEventHandler {

    private static final String TAG = "ResApplicant";

    private Context context;
    /**
     * Guarded by synchronizing on the list itself; events are delivered to a copy so no lock is
     * held while calling out.
     */
    private List<IResApplicantEventHandler> callbacks;
    private ResApplicantProxy proxy;
    private ServiceConnector connector;
    private String serviceAction;
    /**
     * Becomes true only after the service accepts registerApplicant, and gates every remote call
     * below.
     */
    private AtomicBoolean isConnected;

    /**
     * True when no server package is named in manifest metadata, so bind targets this app's own
     * package and a failed bind never enters dummy mode.
     */
    private boolean isServiceHolder;
    private String serviceHolderPackageName;
    private IResServer service;
    /**
     * Client id sent with every remote call; the positive "appId" metadata value when present,
     * otherwise a random UUID.
     */
    private String id;

    /**
     * True between enterDummyMode and exitDummyMode; only then are lock and unlock calls made
     * while disconnected recorded in holdedResIds.
     */
    private boolean isInDummyMode;
    private ResServiceStartReceiver serviceStartReceiver;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Created on the first entry to dummy mode and null before it, which is why lockResource and
     * unlockResource touch it only when isInDummyMode is set.
     */
    private List<Integer> holdedResIds;

    public ResApplicant(Context cxt) {
        this.context = cxt;
        this.callbacks = new ArrayList<>();
        this.serviceAction = "com.draronex.service.SHARED_RES";
        this.isConnected = new AtomicBoolean(false);

        this.proxy = new ResApplicantProxy(this);
        this.connector = new ServiceConnector(this);

        // getClientId yields 0 when the metadata is missing or not a number, e.g. appId 1024 gives
        // id "1024", while no appId gives a UUID.
        long cid = getClientId(this.context);
        if (cid > 0) {
            id = String.valueOf(cid);
        } else {
            id = UUID.randomUUID().toString();
        }

        // Needs context already assigned, since it reads this app's manifest metadata.
        checkServiceHolder();
    }

    private void checkServiceHolder() {
        String packageName = getServiceAppPackageName(context);
        // No server package configured (null or empty) means this app hosts the service itself and
        // binds to its own package.
        if (TextUtils.isEmpty(packageName)) {
            isServiceHolder = true;
            packageName = getPackageName(context);
        } else {
            isServiceHolder = false;
        }
        serviceHolderPackageName = packageName;
    }

    /**
     * Null and already-present listeners are ignored, so each listener is notified once per event.
     */
    public void addEventListener(IResApplicantEventHandler callback) {
        synchronized (this.callbacks) {
            if (callback != null && !this.callbacks.contains(callback)) {
                this.callbacks.add(callback);
            }
        }
    }

    public void removeEventListener(IResApplicantEventHandler callback) {
        synchronized (this.callbacks) {
            if (callback != null && this.callbacks.contains(callback)) {
                this.callbacks.remove(callback);
            }
        }
    }

    /**
     * Snapshot lets listeners add or remove themselves during dispatch without disturbing the
     * loop.
     */
    private List<IResApplicantEventHandler> copyCallbacks() {
        synchronized (this.callbacks) {
            return new ArrayList<>(this.callbacks);
        }
    }

    /**
     * Each listener's exception is swallowed so one failing listener does not stop delivery to the
     * rest.
     */
    private void triggerResServerEvent(String applicantId, int resId, int eventId, String data) {
        for (IResApplicantEventHandler ctn : copyCallbacks()) {
            try {
                ctn.onResServerEvent(applicantId, resId, eventId, data);
            } catch (Exception ex) {
            }
        }
    }

    private void triggerResServiceConnected(IResServer serviceNode) {
        for (IResApplicantEventHandler ctn : copyCallbacks()) {
            try {
                ctn.onResServiceConnected(serviceNode);
            } catch (Exception ex) {
            }
        }
    }

    private void triggerResServiceDeath(ComponentName name) {
        for (IResApplicantEventHandler ctn : copyCallbacks()) {
            try {
                ctn.onResServiceDeath(name);
            } catch (Exception ex) {
            }
        }
    }

    private void triggerResServiceDisconnected(ComponentName name) {
        for (IResApplicantEventHandler ctn : copyCallbacks()) {
            try {
                ctn.onResServiceDisconnected(name);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns true at once if already registered; otherwise the result only says the bind request
     * was accepted, and the connection itself arrives later in onResServiceConnected.
     */
    public boolean bind() {
        if (this.isConnected.get()) {
            return true;
        }

        boolean bound = doBind();

        // Dummy mode is entered only by a non-holder client not already in it, so repeated failed
        // retries from the handler thread do not create a second receiver or thread.
        if (!bound && !isServiceHolder && !isInDummyMode) {
            enterDummyMode();
        }

        return bound;
    }

    /**
     * When connected, deregisters from the service, then runs the disconnect path, which unbinds
     * and tells listeners with a null name; otherwise only drops a pending binding. Dummy mode is
     * left in both cases.
     */
    public void unbind() {
        if (this.isConnected.get()) {
            try {
                if (this.service != null) {
                    this.service.unregisterApplicant(this.id);
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            onResServiceDisconnected(null);
        } else {
            doUnbind();
        }

        if (isInDummyMode) {
            exitDummyMode();
        }
    }

    /**
     * Returns 2 when not connected, 3 when the remote call fails, else the service's own result.
     */
    public int registerResource(int resId, int holdNum) {
        if (!this.isConnected.get()) {
            return 2;
        } else {
            try {
                return service.registerResource(this.id, resId, holdNum);
            } catch (RemoteException exception) {
                exception.printStackTrace();
                return 3;
            }
        }
    }

    /**
     * Returns 4 when not connected, 5 when the remote call fails, else the service's result.
     */
    public int unregisterResource(int resId) {
        if (!this.isConnected.get()) {
            return 4;
        } else {
            try {
                return service.unregisterResource(this.id, resId);
            } catch (RemoteException exception) {
                exception.printStackTrace();
                return 5;
            }
        }
    }

    /**
     * Returns 3 when not connected and 4 on remote failure; in dummy mode the id is recorded once
     * so it can be locked after connecting.
     */
    public int lockResource(int resId, long lockTimeoutMillisecond) {
        if (!this.isConnected.get()) {
            if (isInDummyMode) {
                synchronized (holdedResIds) {
                    if (!holdedResIds.contains(resId)) {
                        holdedResIds.add(resId);
                    }
                }
            }

            return 3;
        } else {
            try {
                return service.lockResource(this.id, resId, lockTimeoutMillisecond);
            } catch (RemoteException exception) {
                exception.printStackTrace();
                return 4;
            }
        }
    }

    /**
     * Returns 1 when not connected, 0 on success and 2 on remote failure; in dummy mode the id is
     * dropped from the pending locks.
     */
    public int unlockResource(int resId) {
        if (!this.isConnected.get()) {
            if (isInDummyMode) {
                synchronized (holdedResIds) {
                    if (holdedResIds.contains(resId)) {
                        // Boxing picks remove(Object), so resId 3 removes the value 3 rather than
                        // the element at index 3.
                        holdedResIds.remove(Integer.valueOf(resId));
                    }
                }
            }

            return 1;
        } else {
            try {
                service.unlockResource(this.id, resId);
                return 0;
            } catch (RemoteException exception) {
                exception.printStackTrace();
                return 2;
            }
        }
    }

    /**
     * Returns 1 when not connected, 0 once the call is sent and 2 on remote failure.
     */
    public int broadcastEvent(int resId, int eventId, String data) {
        if (!this.isConnected.get()) {
            return 1;
        } else {
            try {
                service.broadcastEvent(this.id, resId, eventId, data);
                return 0;
            } catch (RemoteException exception) {
                exception.printStackTrace();
                return 2;
            }
        }
    }

    /**
     * Reached through ResApplicantProxy when the service pushes an event.
     */
    @Override
    public void onResServerEvent(String applicantId, int resId, int eventId, String data) throws RemoteException {
        triggerResServerEvent(applicantId, resId, eventId, data);
    }

    @Override
    public void onResServiceConnected(IResServer serviceNode) {
        // Stored before registration so the pending-lock replay below can reach the service.
        this.service = serviceNode;

        boolean registered = false;
        try {
            registered = serviceNode.registerApplicant(this.id, proxy);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        // Must be set before the replay, because registerResource and lockResource return errors
        // while isConnected is false. A failed or throwing registration leaves it false and drops
        // the binding.
        this.isConnected.set(registered);
        if (!registered) {
            doUnbind();
        } else {
            if (isInDummyMode) {
                // re-apply the locks requested while the service was unavailable
                synchronized (holdedResIds) {
                    // Each pending id is registered with hold number 1 and locked with a 60000 ms
                    // timeout; their return codes are not checked.
                    for (int resId : holdedResIds) {
                        registerResource(resId, 1);
                        lockResource(resId, 60000);

                        Log.d(TAG, "register and lock res " + resId + " which locked in dummy mode.");
                    }
                    holdedResIds.clear();
                }

                exitDummyMode();
            }

            // Listeners hear of the connection only after the pending locks have been sent.
            triggerResServiceConnected(this.service);
        }
    }

    @Override
    public void onResServiceDeath(ComponentName name) {
        triggerResServiceDeath(name);
    }

    /**
     * Always clears the service and unbinds, but listeners are told only when a registered
     * connection existed, so disconnects before registration or repeated ones notify nobody.
     */
    @Override
    public void onResServiceDisconnected(ComponentName name) {
        this.service = null;
        doUnbind();
        if (this.isConnected.get()) {
            this.isConnected.set(false);
            triggerResServiceDisconnected(name);
        }
    }

    private boolean doBind() {
        // The ACTION_VIEW action is replaced whenever serviceAction is non-empty, and setPackage
        // limits resolution to the holder package.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!TextUtils.isEmpty(this.serviceAction)) intent.setAction(serviceAction);
        intent.setPackage(serviceHolderPackageName);
        boolean bindSuccess = false;
        try {
            bindSuccess = context.bindService(intent, connector, Context.BIND_AUTO_CREATE);
            // A refused bind is unbound at once to release the connection object; an exception
            // leaves bindSuccess false.
            if (!bindSuccess) {
                doUnbind();
            }
        } catch (Exception exce) {
            exce.printStackTrace();
        }
        return bindSuccess;
    }

    /**
     * unbindService throws when the connector is not bound; catching it means calling this when
     * unbound only logs a stack trace.
     */
    private void doUnbind() {
        try {
            context.unbindService(this.connector);
        } catch (Exception exce) {
            exce.printStackTrace();
        }
    }

    /**
     * Reuses holdedResIds across entries but starts a new receiver and HandlerThread each time,
     * which exitDummyMode releases.
     */
    private void enterDummyMode() {
        if (holdedResIds == null) {
            holdedResIds = new ArrayList<>();
        }
        isInDummyMode = true;
        registerReceiver();
        handlerThread = new HandlerThread("$raht");
        handlerThread.start();
        // retries binding once the service announces its start
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Checked again because dummy mode may have ended between the broadcast and this
                // message.
                if (isInDummyMode) {
                    bind();
                }
            }
        };

        Log.d(TAG, "enter dummy mode.");
    }

    /**
     * Assumes enterDummyMode ran, as its thread and receiver are used; both callers check
     * isInDummyMode first. quitSafely lets already-due messages run before the thread stops.
     */
    private void exitDummyMode() {
        holdedResIds.clear();
        isInDummyMode = false;
        unregisterReceiver();
        handlerThread.quitSafely();

        Log.d(TAG, "exit dummy mode.");
    }

    private void registerReceiver() {
        serviceStartReceiver = new ResServiceStartReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("sharedres.service.start.ACTION");
        context.registerReceiver(serviceStartReceiver, filter);
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(serviceStartReceiver);
    }

    /**
     * A missing metadata bundle throws and returns null, while a missing key becomes the text
     * "null" through String.valueOf.
     */
    public static String getClientNotifyAction(Context context) {
        String v = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            v = String.valueOf(ai.metaData.get("notifyAction"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }

    public static long getClientId(Context context) {
        long cid = 0;
        String id = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An absent key gives the text "null", whose parse throws and leaves cid at 0; an
            // integer value such as 1024 is turned into "1024" and parsed.
            id = String.valueOf(ai.metaData.get("appId"));
            if (id != null && !TextUtils.isEmpty(id)) {
                cid = Long.valueOf(id);
            } else {
                cid = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cid;
    }

    /**
     * Returns null when metadata or the key is absent, since only a non-null value is converted.
     */
    public static String getServiceAppPackageName(Context context) {
        String packageName = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object obj = ai.metaData.get("sharedres.server.packagename");
            if (obj != null) packageName = String.valueOf(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return packageName;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Hands the retry to the handler thread instead of binding inside onReceive.
     */
    class ResServiceStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "shared-res service start now.");

            if (isInDummyMode) {
                handler.sendEmptyMessage(0);
            }
        }
    }
}
