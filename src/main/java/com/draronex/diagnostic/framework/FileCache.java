/*
 * Keeps a directory of cached files under a byte budget and a file-count budget, evicting the file
 * with the oldest recorded stamp first. register drops any earlier accounting for a file, evicts
 * through evictOldest until both limits leave room, then records the file's size and stamps it as
 * newest. fileTimes decides eviction order, while fileSizes and totalBytes carry the byte
 * accounting and fileCount the count. The constructor hands the cache to a BackgroundTask thread.
 */
package com.draronex.diagnostic.framework;

import app.hotspot.BackgroundTask;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class FileCache {

    public final File cacheDir;
    public final AtomicLong totalBytes;
    public final long maxBytes;
    public final int maxCount;
    public final Map<File, Long> fileTimes = Collections.synchronizedMap(new HashMap());
    public final Map<File, Long> fileSizes = Collections.synchronizedMap(new HashMap());
    public final AtomicInteger fileCount;

    public FileCache(File cacheDir){
        this.cacheDir = cacheDir;
        // The byte limit is 50,000,000; a count limit of Integer.MAX_VALUE is in effect never
        // reached.
        maxBytes = 50000000L;
        maxCount = Integer.MAX_VALUE;
        totalBytes = new AtomicLong();
        fileCount = new AtomicInteger();
        new Thread(new BackgroundTask(this, 5)).start();
    }

    public static void register(FileCache cache, File file) {
        // A file registered before gives back its earlier size and count first.
        Long oldSize = cache.fileSizes.remove(file);
        if (oldSize != null) {
            cache.totalBytes.addAndGet(-oldSize);
            cache.fileCount.addAndGet(-1);
        }
        // Evict the oldest files until the new one fits the count and size limits.
        int count = cache.fileCount.get();
        while (true) {
            if (count + 1 <= cache.maxCount) {
                break;
            }
            cache.totalBytes.addAndGet(-cache.evictOldest());
            count = cache.fileCount.addAndGet(-1);
        }
        cache.fileCount.addAndGet(1);
        long newFileSizes = file.length();
        long total = cache.totalBytes.get();
        // Example: with 49,000,000 bytes counted and a new 2,000,000-byte file, oldest files are
        // evicted until at most 48,000,000 bytes remain counted.
        while (true) {
            if (total + newFileSizes <= cache.maxBytes) {
                break;
            }

            total = cache.totalBytes.addAndGet(-cache.evictOldest());
        }
        cache.totalBytes.addAndGet(newFileSizes);
        cache.fileSizes.put(file, newFileSizes);
        long modifyTime = System.currentTimeMillis();
        // Stamping both the file on disk and fileTimes makes this file the newest, so evictOldest
        // picks it last.
        file.setLastModified(modifyTime);
        cache.fileTimes.put(file, modifyTime);
    }

    public final File newFile(String name) {
        File file = fileFor(name);

        long modifyTime = System.currentTimeMillis();
        file.setLastModified(modifyTime);

        this.fileTimes.put(file, modifyTime);

        return file;
    }

    public final File fileFor(String name) {
        // The name becomes the decimal hashCode string, so a negative hash gives a name like
        // "-42", and names with equal hashes share one file.
        return new File(this.cacheDir,
                "" + name.hashCode());
    }

    public final long evictOldest() {
        if (this.fileTimes.isEmpty()) {
            return 0;
        }
        File oldestFile = null;
        long oldestFileTime = 0;
        Set<Map.Entry<File, Long>> tempSet = this.fileTimes.entrySet();

        // Iterating a synchronizedMap's entry set must hold the map's own lock, or a concurrent
        // put could break the scan.
        synchronized (this.fileTimes) {
            for (Map.Entry<File, Long> file : tempSet) {
                if (oldestFile == null) {
                    oldestFile = file.getKey();
                    oldestFileTime = file.getValue();
                } else {
                    if (file.getValue() < oldestFileTime) {
                        oldestFile = file.getKey();
                        oldestFileTime = file.getValue();
                    }
                }
            }
        }

        // The length is read before deleting; if delete fails, both maps keep the entry but the
        // length is still returned.
        long fileSize = oldestFile.length();
        if (oldestFile.delete()) {
            this.fileTimes.remove(oldestFile);
            this.fileSizes.remove(oldestFile);
        }
        return fileSize;
    }
}
