package config;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.MessageQueue;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.settings.SettingsStore;
import com.ralmezo.platform.MyExport;

import java.io.File;

import app.comm.PackageLoader;
import app.vm.VmV1Runner;
import diagnostic.service.BaseDiagnosticService;
import diagnostic.service.Recyclable;
import dummy.vmv1.DummyVmV1Callback;
import service.BaseDatabaseService;

/**
 * The long-running tasks of a package runner, picked by kind:
 * 1 (a runner's mainTask) hands each message of the settings queue to dispatcher;
 * 2 (VmV1Runner's auto response) hands each message of the settings queue to the runner's
 * handleLegacyMessage;
 * 3 (a dummy package's vmTask) hands each message of the config queue to listener;
 * 4 (DummyVmV1Callback's schema task) loads the package's native library.
 * The queue tasks run while their runner runs.
 */
public final class ConfigHolder implements Runnable {
    private static final String TAG = "ConfigHolder";

    public final int kind;
    public Object owner;
    public BaseDiagnosticService service;
    public SettingsStore settings;
    public SettingsDispatcher dispatcher;
    public SettingsStore config;
    public SettingsDispatcher listener;
    public PackageLoader loader;
    public Object callback;

    public ConfigHolder(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                pump(service, settings.host);
                break;
            case 2:
                pump((BaseDatabaseService) owner, settings.host);
                break;
            case 3:
                pump((BaseDatabaseService) owner, config.host);
                break;
            default:
                loadLibrary();
                break;
        }
    }

    private void pump(BaseDatabaseService runner, MessageQueue queue) {
        while (runner.running.get()) {
            Object item = queue.pending.poll();
            if (item == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            try {
                switch (kind) {
                    case 1:
                        dispatcher.dispatch((Recyclable) item);
                        break;
                    case 2:
                        ((VmV1Runner) callback).handleLegacyMessage((Recyclable) item);
                        break;
                    default:
                        listener.dispatch((Recyclable) item);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "message dispatch failed: " + e.getMessage());
            }
        }
    }

    /**
     * Loads the native library from the entry assembly's directory; a failure is reported to the
     * package.
     */
    private void loadLibrary() {
        DummyVmV1Callback pkg = (DummyVmV1Callback) owner;
        if (!pkg.running.get() || loader == null || loader.packageInfo == null) {
            return;
        }
        String entryAssembly = loader.packageInfo.getEntryAssembly();
        if (TextUtils.isEmpty(entryAssembly)
                || !MyExport.loadDynamic(new File(entryAssembly).getParent() + "/")) {
            ((DummyVmV1Callback) callback).notifyNativeFailure();
        }
    }
}
