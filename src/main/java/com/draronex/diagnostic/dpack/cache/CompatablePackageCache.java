/*
 * Sqlite-backed package cache that takes over data from an older file cache when one still exists
 * at storageFileFullPath. Without that file, init is plain sqlite init. With it, init loads the
 * file through FilePackageCache, hands that database to the superclass, and posts a message to
 * UpgradeHandler. On a background thread the handler calls save under the database lock; if save
 * succeeds it creates a .flag file beside the old file and deletes the old file, then the thread
 * quits.
 */
package com.draronex.diagnostic.dpack.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.dpack.cache.sqlite.SqlitePackageCache;
import com.draronex.diagnostic.fwcom.io.FileUtils;

/**
 * 兼容性的数据包缓存, 将从sdcard数据包缓存兼容至sqlite数据包缓存
 *
 */
public class CompatablePackageCache extends SqlitePackageCache {
    private HandlerThread handlerThread;
    private UpgradeHandler handler;
    private String storageFileFullPath;
    private final static String TAG = "CompatablePackageCache";
    private Context context;

    public String getStorageFileFullPath() {
        return storageFileFullPath;
    }

    public CompatablePackageCache(String storageFileFullPath, Context ctx) {
        super(ctx);
        this.storageFileFullPath = storageFileFullPath;
        this.context = ctx;
    }

    @Override
    public boolean init() {
        // 如果存在JSON文件则需要进项兼容操作
        if (!FileUtils.fileExists(this.storageFileFullPath)) {
            return super.init();
        }

        // On this path super.init() is not called; the data comes from the file cache instead.
        FilePackageCache filePCache = new FilePackageCache(this.storageFileFullPath);
        filePCache.init();
        setDatabase(filePCache.getDatabase());
        // A new thread is created only when none exists; the handler clears these fields after the
        // upgrade, so a later init that still finds the file starts a fresh one.
        if (this.handlerThread == null) {
            this.handlerThread = new HandlerThread("packdbugd$1");
            this.handlerThread.start();
            handler = new UpgradeHandler(this.handlerThread.getLooper());
        }

        this.handler.sendEmptyMessage(1987);

        // Returns true without waiting for the background save.
        return true;
    }

    private void doUpgradeInThreadContext() {
        // The database lock keeps save from overlapping other access guarded by the same lock.
        synchronized (this.getDatabaseLock()) {
            boolean sv = this.save();
            if (sv) {
                // The old file is replaced only after a successful save, for example packages.json
                // becomes packages.flag; if save fails the file stays and the next init migrates
                // again.
                FileUtils.createFile(this.storageFileFullPath.replace(".json", ".flag"));
                FileUtils.deleteFile(this.storageFileFullPath);
            }
        }
    }

    /**
     * Runs the one-time migration on a background thread, then stops that thread.
     */
    class UpgradeHandler extends Handler {

        public UpgradeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "start to upgrade package cache database.");
            long s = System.currentTimeMillis();
            doUpgradeInThreadContext();
            long e = System.currentTimeMillis();
            Log.d(TAG, "upgrade package cache database end (spend time "
                    + (e - s) + "ms).");

            // The migration thread runs for a single message and then quits, clearing both fields.
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
    }
}
