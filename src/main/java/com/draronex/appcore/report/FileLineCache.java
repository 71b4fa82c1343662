/*
 * Keeps a list of text entries in a file named cache inside a given directory, one entry per line
 * ended by \r\n. The constructor creates the directory and the file when absent, and getInstance
 * shares one instance. Each read or rewrite of the file locks on the same File object, so
 * removeEntry and iterator do not interleave.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import app.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public final class FileLineCache implements Iterable<String> {

    /**
     * Set by the first getInstance call; later calls return it whatever directory they pass.
     */
    public static FileLineCache instance;
    public Object cachePath;

    /**
     * Removes only the first line that equals entry exactly, along with its \r\n. Pattern.quote
     * makes regex characters in entry literal, and (?m) lets ^ match at every line start; for
     * example "a\r\nb\r\n" with entry b becomes "a\r\n", while a last line lacking \r\n stays.
     */
    public void removeEntry(final String entry) {
        synchronized ((File) this.cacheFile) {
            if (!((File) this.cacheFile).exists()) {
                try {
                    ((File) this.cacheFile).createNewFile();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            final String readText = FileUtils.readText((File) this.cacheFile, "UTF-8");
            String replaceFirst = null;
            if (TextUtils.isEmpty(readText)) {
                replaceFirst = "";
            }
            else {
                replaceFirst = readText.replaceFirst("(?m)^" + Pattern.quote(entry) + "\r\n", "");
            }
            FileUtils.writeString((String) this.cachePath, replaceFirst, "UTF-8", false);
        }
    }

    /**
     * The entries of the cache file, one a line, as they stand when called.
     */
    @Override
    public Iterator<String> iterator() {
        // Lines are copied into a list under the lock, so the returned iterator does not reflect
        // later changes to the file; blank lines are dropped.
        final ArrayList<String> lines = new ArrayList<>();
        synchronized ((File) this.cacheFile) {
            final String text = FileUtils.readText((File) this.cacheFile, "UTF-8");
            if (!TextUtils.isEmpty(text)) {
                for (String line : text.split("\r\n")) {
                    if (!TextUtils.isEmpty(line)) {
                        lines.add(line);
                    }
                }
            }
        }
        return lines.iterator();
    }
    public Object cacheFile;

    public FileLineCache(final String directory) {
        final File file = new File(directory);
        if (!file.exists()) {
            file.mkdir();
        }
        // Avoids a doubled slash when the directory already ends with one.
        if (directory.endsWith("/")) {
            this.cachePath = directory + "cache";
        }
        else {
            this.cachePath = directory + "/cache";
        }
        final File cache = new File((String) this.cachePath);
        this.cacheFile = cache;
        if (!cache.exists()) {
            try {
                cache.createNewFile();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static synchronized FileLineCache getInstance(final String directory) {
        if (FileLineCache.instance == null) {
            FileLineCache.instance = new FileLineCache(directory);
        }
        return FileLineCache.instance;
    }

    /**
     * Leaves cachePath and cacheFile null; the other methods expect them set by the directory
     * constructor.
     */
    public FileLineCache() {}
}
