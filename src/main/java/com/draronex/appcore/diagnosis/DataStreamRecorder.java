package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.CDSMessage;

import app.util.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the live-data pages of a run into a .cds file that DataStreamPlayer plays back: the
 * 14-byte magic "LXH-DATASTREAM", the frame count (int), then frames of timestamp, previous and
 * next frame offsets (longs), length (int) and the gzip-compressed JSON of the CDSMessage.
 */
public final class DataStreamRecorder {
    private static final String MAGIC = "LXH-DATASTREAM";
    private static final int FIRST_FRAME_OFFSET = 18;

    public File filePath;
    /** Recording stops once the file would pass this many bytes; 0 means no limit. */
    public long fileSizeLimit;
    /** A recording closed with fewer frames than this is deleted; 0 keeps every recording. */
    public int minRecordsBeforeClose;
    public final AtomicBoolean running = new AtomicBoolean(false);

    private RandomAccessFile raf;
    private int frameCount;
    private long lastFrameOffset;

    /**
     * Creates the file with its header; a recorder that is already running stays as it is.
     */
    public final synchronized boolean open() {
        if (running.get()) {
            return true;
        }
        try {
            File parent = filePath.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            raf = new RandomAccessFile(filePath, "rw");
            raf.setLength(0);
            raf.write(MAGIC.getBytes("ASCII"));
            raf.writeInt(0);
            frameCount = 0;
            lastFrameOffset = FIRST_FRAME_OFFSET;
            running.set(true);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            closeFile();
            return false;
        }
    }

    /**
     * Appends one frame and updates the frame count in the header.
     */
    public final synchronized void storeRecord(CDSMessage message) {
        if (!running.get() || message == null) {
            return;
        }
        long pending = -1;
        try {
            byte[] content = DeviceUtils.gzipCompress(JSON.toJSONString(message));
            long offset = raf.length();
            long next = offset + 28 + content.length;
            if (fileSizeLimit > 0 && next > fileSizeLimit) {
                Log.d("DataStreamRecorder", "size limit reached, recording stops.");
                running.set(false);
                return;
            }
            pending = offset;
            raf.seek(offset);
            raf.writeLong(System.currentTimeMillis());
            raf.writeLong(frameCount == 0 ? offset : lastFrameOffset);
            raf.writeLong(next);
            raf.writeInt(content.length);
            raf.write(content);
            pending = -1;
            lastFrameOffset = offset;
            frameCount++;
            raf.seek(MAGIC.length());
            raf.writeInt(frameCount);
        } catch (IOException e) {
            e.printStackTrace();
            if (pending >= 0) {
                try {
                    raf.setLength(pending);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    running.set(false);
                }
            }
        }
    }

    public final synchronized void close() {
        running.set(false);
        closeFile();
        if (filePath != null && frameCount < minRecordsBeforeClose) {
            filePath.delete();
        }
    }

    private void closeFile() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            raf = null;
        }
    }
}
