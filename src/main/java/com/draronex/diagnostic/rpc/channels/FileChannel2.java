/*
 * A channel on a local file. open opens one stream that reads the file from its start and one that
 * appends to its end. closeStreams closes and clears whichever of the two are set.
 */
package com.draronex.diagnostic.rpc.channels;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地文件代理
 */
public final class FileChannel2 extends Channel {

    /**
     * Must be set before open, which otherwise throws.
     */
    public File file;
    public FileInputStream fis; // current input stream
    public FileOutputStream fos; // local file output stream

    @Override
    public InputStream getInputStream() {
        return fis;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.fos;
    }

    @Override
    public void closeStreams() {
        try {
            if (fis != null) {
                fis.close();
                fis = null;
            }

            // Sits in the same try as the input stream. If closing fis throws, this output stream
            // is not reached and stays set.
            if (this.fos != null) {
                this.fos.close();
                this.fos = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void open() throws Exception {
        if (this.file == null) throw new Exception("serial port parameters invalid.");

        try {
            this.fis = new FileInputStream(this.file);
            // true opens in append mode, so writes add to the end and never overwrite existing
            // content.
            this.fos = new FileOutputStream(this.file, true);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
    }
}
