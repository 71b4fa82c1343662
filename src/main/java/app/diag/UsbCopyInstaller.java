/*
 * Watches storage-mount and USB attach events and copy-installs diagnostic packages found on a
 * removable volume, running every step as a message on the HandlerMachine's handler. Message 2
 * hands the chosen volume to scheduleDetect, which keeps the screen on and posts message 3 after
 * 500 ms. Message 3 retries the DRARONEX check and posts message 0 after 200 ms, and message 0
 * waits for the package service before installing. Both the start and the result reach appCore as
 * InstallEvent objects.
 */
package app.diag;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.report.FileLineCache;
import com.draronex.diagnostic.framework.ActivityStack;
import com.draronex.diagnostic.framework.HandlerMachine;

import app.files.FileUtils;
import app.receiver.BroadcastDispatcher;

import java.io.File;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Copies packages from a USB volume's DRARONEX folder. Message 2 picks a mounted volume, 3 checks it
 * for DRARONEX, 0 starts the install, and 1 reports completion. busy is set while an install runs.
 */
public final class UsbCopyInstaller extends HandlerMachine {
    public Context context;
    public BroadcastDispatcher usbReceiver;
    public FileLineCache reportInstaller;
    /**
     * Set by a successful install start in message 0 and cleared by completion message 1. While it
     * is set, scheduleDetect and message 3 do nothing.
     */
    public AtomicBoolean busy;
    /**
     * ScreenOnTask reads its diagnosis runner to decide whether to force the screen on.
     */
    public AppCore appCoreService;
    /**
     * DRARONEX path of the most recently started install.
     */
    public String pendingPath;
    /**
     * When set, the next completion message is swallowed and no event is posted. Message 0 clears
     * it.
     */
    public boolean skipNextResult;
    /**
     * Receives install events. When it is null, events are dropped without notice.
     */
    public AppCore appCore;

    @Override
    public final void onStart() throws Exception {
        super.onStart();
        // The receiver is built once and reused, with this object as its target.
        if (this.usbReceiver == null) {
            BroadcastDispatcher receiver = new BroadcastDispatcher(9);
            receiver.target = this;
            this.usbReceiver = receiver;
        }

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("android.intent.action.MEDIA_MOUNTED");
        filter1.addAction("android.intent.action.MEDIA_UNMOUNTED");
        // Mount broadcasts carry a file: URI, so this filter needs the scheme to match them.
        filter1.addDataScheme("file");
        this.context.registerReceiver(this.usbReceiver, filter1);

        // USB attach and detach intents carry no data, so they get a separate filter without a
        // data scheme. A filter with a scheme would not match them.
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter2.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        this.context.registerReceiver(this.usbReceiver, filter2);
    }

    @Override
    public final void onStop() {
        Log.d("CopyInstaller", "\u6ce8\u9500\u5e7f\u64ad");
        if (this.usbReceiver != null) {
            this.context.unregisterReceiver(this.usbReceiver);
            // Set to null after unregistering, so a second stop does not unregister the same
            // receiver again, which Android rejects with an exception.
            this.usbReceiver = null;
        }
        super.onStop();
    }

    @Override
    public final void handleMessage(Message msg) {
        // Every branch runs on the handler thread, so the sleeps below delay all other queued
        // messages.
        int what = msg.what;
        AtomicBoolean busy = this.busy;
        if (what == 0) {
            this.skipNextResult = false;
            Log.d("CopyInstaller", "preparing copy packages from u disk...");
            String path = (String) msg.obj;
            FileLineCache installer = this.reportInstaller;
            boolean install;
            if (!TextUtils.isEmpty(path)) {
                String packageUri = "SchemaV1://" + path;
                if (!TextUtils.isEmpty(packageUri)) {
                    // Polls the package service up to 10 times, 500 ms apart. After the tenth
                    // failed wait retries reaches 0 and the loop stops, about 5 s in all.
                    int retries = 10;
                    AppCore core;
                    while (true) {
                        core = (AppCore) installer.cacheFile;
                        if (core.settings.state.serviceAvailable) {
                            break;
                        }
                        try {
                            Log.d("LocalPackInstaller", "waiting for dpack service available...");
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                        }
                        if (--retries <= 0) {
                            Log.d("LocalPackInstaller", "dpack service still not available after wait 10 times!");
                            break;
                        }
                    }

                    // Checked again because the loop ends both on success and on running out of
                    // retries.
                    if (core.settings.state.serviceAvailable) {
                        Log.d("LocalPackInstaller", "start to install/copy local package " + packageUri);
                        install = core.packageManager.install(packageUri, (String) installer.cachePath, true, "");
                    } else {
                        Log.d("LocalPackInstaller", "dpack service still not available after wait 10 times!");
                        install = false;
                    }
                } else {
                    install = false;
                }
            } else {
                install = false;
            }

            // busy mirrors whether the install started, so a failed start clears it and detection
            // can run again.
            busy.set(install);
            Log.d("CopyInstaller", "preparing copy packages from u disk ".concat(install ? "ok" : "failed"));
            if (install) {
                this.pendingPath = path;
                // The start event carries error code 0 and the DRARONEX path as archiveFile.
                InstallEvent event = new InstallEvent();
                event.archiveFile = path;
                event.errorCode = 0;
                event.action = "COPY_INSTALL_START";
                AppCore core = this.appCore;
                if (core != null) {
                    core.postEvent(event);
                }
            }
        } else if (what == 1) {
            if (this.skipNextResult) {
                this.skipNextResult = false;
                return;
            }
            Log.d("CopyInstaller", "copy packages from u disk completed!");
            // archiveFile and errorCode come from the message bundle. A missing errorCode reads as
            // 0.
            BaseBundle data = msg.getData();
            InstallEvent event = new InstallEvent();
            event.archiveFile = data.getString("archiveFile");
            event.errorCode = data.getInt("errorCode");
            data.getString("errorText");
            event.action = "COPY_INSTALL_STOP";
            AppCore core = this.appCore;
            if (core != null) {
                core.postEvent(event);
            }
            // Cleared only after the event is posted, so detection stays blocked until the result
            // has gone out.
            busy.set(false);
        } else if (what == 2) {
            int fileState = FileUtils.ZERO;
            ArrayList volumes = new ArrayList<>();
            // getVolumePaths and getVolumeState are called by reflection. Any failure is printed,
            // and the list keeps the volumes gathered before it.
            StorageManager storageManager = (StorageManager) this.context.getSystemService("storage");
            try {
                String[] paths = (String[]) StorageManager.class.getMethod("getVolumePaths")
                        .invoke(storageManager);
                int length = paths.length;
                for (int i = 0; i < length; i++) {
                    String volume = paths[i];
                    Object[] args = new Object[]{volume};
                    Class[] params = new Class[]{String.class};
                    if (((String) StorageManager.class.getMethod("getVolumeState", params).invoke(storageManager, args))
                            .equals("mounted")) {
                        Locale locale = Locale.ENGLISH;
                        // Internal storage is excluded: a path containing emulated or ending in
                        // internal_sd, compared in lower case, is skipped, so /storage/emulated/0
                        // is never chosen.
                        if (!volume.toLowerCase(locale).contains("emulated")
                                && !volume.toLowerCase(locale).endsWith("internal_sd")) {
                            volumes.add(volume);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String path;
            // The first remaining volume in getVolumePaths order wins. When none remain, the fixed
            // path /mnt/usb_storage is tried instead.
            if (volumes.size() > 0) {
                path = (String) volumes.get(0);
                Log.d("CopyInstaller", "\u5f53\u524d\u8def\u5f84:" + path);
            } else {
                path = "/mnt/usb_storage";
            }
            volumes.clear();
            // Uri.parse keeps a plain path as the URI path, so message 3 receives the same string.
            this.scheduleDetect(Uri.parse(path));
        } else if (what == 3) {
            String path = (String) msg.obj;
            // A detection that arrives while an install runs is dropped, with no retry.
            if (!busy.get()) {
                Log.d("CopyInstaller", "u disk path:" + path);
                if (!TextUtils.isEmpty(path)) {
                    String draronexPath = path + File.separator + "DRARONEX";
                    File draronexDir = new File(draronexPath);
                    // Only a directory counts; a plain file named DRARONEX does not.
                    boolean uDiskExists = draronexDir.exists() && !draronexDir.isFile();

                    // After the first check, up to 3 more checks follow 500 ms apart, so a slow
                    // mount gets about 1.5 s to show the directory.
                    int retries = 3;
                    while (!uDiskExists) {
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        Log.d("CopyInstaller", "detect u disk,but is valid,retry it....");
                        uDiskExists = draronexDir.exists() && !draronexDir.isFile();

                        if (--retries <= 0 || uDiskExists) {
                            break;
                        }
                    }
                    if (!uDiskExists) {
                        Log.d("CopyInstaller", draronexPath + " not exists.");
                        return;
                    }
                    // list returns null when the directory cannot be read. That case and an empty
                    // directory both end with the no-files log and no install.
                    String[] files = draronexDir.list();
                    if (files != null && files.length != 0) {
                        try {
                            Handler handler = this.getHandler();
                            Message copyMsg = handler.obtainMessage(0);
                            copyMsg.obj = draronexPath;
                            // The install starts 200 ms later with the DRARONEX path, not the volume
                            // root.
                            handler.sendMessageDelayed(copyMsg, 200L);
                            return;
                        } catch (Exception e) {
                            Log.d("CopyInstaller", "start to copy failed:" + e.getMessage());
                            e.printStackTrace();
                            return;
                        }
                    }
                    Log.d("CopyInstaller", draronexPath + " no files.");
                }
            }
        }
    }

    /**
     * Reads the top activity under the stack lock. The reference may be missing or already
     * cleared, and then nothing changes. The flag is applied through ScreenOnTask on the
     * activity's UI thread, because window views must be changed on that thread.
     */
    public final void setKeepScreenOn(boolean keepScreenOn) {
        ActivityStack stack = ActivityStack.instance;
        Activity object;
        synchronized (stack.lock) {
            Reference topActivity = stack.topActivity;
            if (topActivity != null) {
                object = (Activity) topActivity.get();
            } else {
                object = null;
            }
        }

        if (object != null) {
            ScreenOnTask task = new ScreenOnTask(this, object, keepScreenOn, 0);
            object.runOnUiThread(task);
        }
    }

    /**
     * Keeps the screen on and posts message 3 to check the volume 500 ms later. Skipped entirely
     * while busy. If posting fails, the failure is logged and the screen flag stays set.
     */
    public final void scheduleDetect(Uri uri) {
        if (this.busy.get()) {
            return;
        }

        this.setKeepScreenOn(true);
        try {
            Handler handler = getHandler();
            Message msg = handler.obtainMessage(3);
            msg.obj = uri.getPath();
            handler.sendMessageDelayed(msg, 500L);
        } catch (Exception e) {
            Log.d("CopyInstaller", "start to detect DRARONEX failed:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The name goes to HandlerMachine. context must be set before onStart, which registers the
     * receiver with it.
     */
    public UsbCopyInstaller(String object) {
        super(object);
    }
}
