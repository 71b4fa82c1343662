package app.handler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file opened for reading and writing in 512-byte pages, as the hex editor page shows it.
 */
public final class HexFileStore {
    public static final int PAGE_SIZE = 512;

    public final File file;
    public long length;
    public RandomAccessFile accessFile;

    public HexFileStore(String path) {
        this.file = new File(path);
    }

    /**
     * Opens the file once; a second call keeps the open handle. False when the file is missing or
     * cannot be opened.
     */
    public final boolean open() {
        if (accessFile != null) {
            return true;
        }
        if (!file.isFile()) {
            return false;
        }
        try {
            accessFile = new RandomAccessFile(file, "rw");
            length = accessFile.length();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            accessFile = null;
            return false;
        }
    }

    public final void close() {
        if (accessFile != null) {
            try {
                accessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            accessFile = null;
        }
    }

    public final int getPageCount() {
        return (int) ((length + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * The bytes of page index (the last page may be shorter), or null when the page is out of range
     * or the read fails.
     */
    public final byte[] readPage(int index) {
        if (accessFile == null || index < 0 || index >= getPageCount()) {
            return null;
        }
        long offset = (long) index * PAGE_SIZE;
        byte[] page = new byte[(int) Math.min(PAGE_SIZE, length - offset)];
        try {
            accessFile.seek(offset);
            accessFile.readFully(page);
            return page;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
