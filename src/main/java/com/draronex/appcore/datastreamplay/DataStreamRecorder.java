/*
 * Writes gzip-compressed diagnostic messages into a file that the player can read back. onStart
 * truncates the file and writes the 14-byte key and a frame count of zero. Each record call then
 * appends one frame whose header links to the previous frame and to the offset of the next, and
 * rewrites the count at offset 14. If a write fails, record tries to cut off the partial frame and
 * restore the count. onStop closes the file and deletes it if it is empty.
 */
package com.draronex.appcore.datastreamplay;

import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 数据流记录器<br>
 *
 *
 *         记录文件格式
 *
 *         录制文件头
 *         -----------------------------------------------------------
 *         |key(长度14字节)|frameCount(4字节)   |
 *         ------------------------------------------------------------
 *
 *         录制帧
 *         ------------------------------------------------------------
 *         |timestamp(8字节)|prevFrameOffset(8字节)|nextFrameOffset(8字节)|
 *         |contentSize(4字节)|
 *         |content压缩后内容
 *         |
 *         ------------------------------------------------------------
 */
public class DataStreamRecorder extends MachineBase {
    private File recordFile;

    private RandomAccessFile file;

    /**
     * 帧在文件Offset
     */
    private long lastFrameOffset;
    /**
     * 数据流帧数
     */
    private int frameCount;

    public DataStreamRecorder(String recordFilePath) {
        this.recordFile = new File(recordFilePath);
        this.lastFrameOffset = 0;
        this.frameCount = 0;
    }

    @Override
    protected void onStart() throws Exception {
        if (!recordFile.exists()) {
            FileUtils.createFile(recordFile);
        }
        file = new RandomAccessFile(recordFile, "rw");
        // Clears any earlier recording, so the header always starts at offset 0.
        file.setLength(0);
        byte[] key = "LXH-DATASTREAM".getBytes("ASCII"); // 文件头标识,14字节长度
        file.write(key);
        file.writeInt(frameCount);
    }

    @Override
    protected void onStop() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (recordFile.length() == 0) {
            recordFile.delete();
        }

        recordFile = null;
    }

    public void record(DiagnosticMessage.CDSMessage cdsMessage) {
        if (isRunning() == false) {
            return;
        }

        if (cdsMessage == null) {
            return;
        }

        // 压缩数据
        byte[] content = ZipUtils.compressForGzip(cdsMessage.toJsonString());

        // 记录上一个文件索引
        long fileLength = 0;
        try {
            fileLength = file.length(); // 记录当前帧,复位索引
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Saved so that a failed write can be rolled back.
        long prevLastFrameOffset = lastFrameOffset;
        int prevFrameCount = frameCount;
        try {
            // 写帧
            file.writeLong(System.currentTimeMillis());

            // 上一帧
            long prevFrameOffset = 0;
            // The first frame, at offset 18, points back to itself.
            if (lastFrameOffset <= 0) { // 没有上一帧
                lastFrameOffset = fileLength; // 记录第一帧
            }
            prevFrameOffset = lastFrameOffset;
            int frameSize = 8 + 8 + 8 + 4 + content.length;
            // 下一帧
            long nextFrameOffset = (int) fileLength + frameSize;

            file.writeLong(prevFrameOffset);
            file.writeLong(nextFrameOffset);
            file.writeInt(content.length);
            file.write(content);

            // 赋值lastFrameOffset
            lastFrameOffset = fileLength;

            frameCount++;
            // 跳到
            file.seek(14);
            file.writeInt(frameCount);

            // 帧赋值,复位索引
            file.seek(file.length());
        } catch (IOException e) {
            e.printStackTrace();
            // 写入失败,回滚未完成的帧
            lastFrameOffset = prevLastFrameOffset;
            frameCount = prevFrameCount;
            try {
                file.setLength(fileLength);
                file.seek(14);
                file.writeInt(frameCount);
                file.seek(fileLength);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
