/*
 * Writes a string to a file on its own thread, creating the parent folders first. The path and
 * content are fixed at construction, and the work happens when the thread is started. Errors are
 * printed and never reach the caller.
 */
package app.diagnosis.storage;

import R.StringHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * 文件写入线程
 */

public final class FileWriteThread extends Thread {
    public final String content;
    public final String path;

    public FileWriteThread(String path, String content) {
        this.path = path;
        this.content = content;
    }

    @Override
    public final void run() {//重写run方法写内容
        String content = this.content;
        String pathname = path;
        String filePath = pathname;
        // The parent is everything before the last "/", so the path must contain a slash.
        String parentDir = pathname.substring(0, pathname.lastIndexOf("/"));
        if (!StringHelper.fileExists(parentDir)) {
            new File(parentDir).mkdirs();
        }
        File file = new File(filePath);
        try {
            // FileWriter replaces any existing file rather than appending, and closing in finally
            // flushes the buffered characters.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            try {
                int i = 0;
                while (i < content.length()) {
                    writer.write(content.charAt(i));
                    i++;
                }
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
