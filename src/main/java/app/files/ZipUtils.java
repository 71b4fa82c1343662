/*
 * Converts strings to and from GZIP bytes in UTF-8, and extracts zip archives from a file or a
 * stream into a directory. Both extractors check each entry's canonical path with isInsideDir
 * before writing and throw SecurityException when it would land outside the target. unzipFile
 * reports progress through a UiInstallTask and signals failure or completion to it. unzipStream
 * reports through a ProgressNotifier, which it dismisses whether extraction succeeds or fails.
 */
package app.files;

import animation.ProgressNotifier;

import app.util.NameDecoder;

import app.ui.install.UiInstallTask;

import startup.ProgressHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZipUtils {

    public static byte[] compress(String str) throws IOException {
        //  GZIP: GNU Zip.
        try (var out = new ByteArrayOutputStream()) {
            // The inner try closes the GZIP stream before toByteArray, which flushes the trailer
            // into out; reading out earlier would give truncated data.
            try (var gzip = new GZIPOutputStream(out)) {
                gzip.write(str.getBytes("UTF-8"));
            }
            return out.toByteArray();
        }
    }

    public static String decompress(byte[] data) throws IOException {
        //  GZIP: GNU Zip
        try (var out = new ByteArrayOutputStream();
             var gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[1024];
            int len;
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across 1 KB chunks is decoded whole.
            while ((len = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     *  Extracts a zip file into a directory, reporting progress to the task when one is given.
     */
    public static boolean unzipFile(String zipFileName, String unzipDir, UiInstallTask task) {
        // This directory is the base that every entry is checked against below.
        var file = new File(unzipDir);
        if(!file.exists()) {
            file.mkdirs();
        }
        var isCompleted = false;
        var unzipedSize = 0l;
        var unzipSize = 0l;
        try (var unzipFile = new ZipInputStream(new FileInputStream(zipFileName))) {
            // The uncompressed total is summed from ZipFile's entry list only when a task is
            // given, skipping directory entries; otherwise it stays 0 and no progress is reported.
            if (task != null) {
                var zipFile = new File(zipFileName);
                if (zipFile.exists()) {
                    try (var zf = new ZipFile(zipFile)) {
                        var en = zf.entries();
                        while (en.hasMoreElements()) {
                            ZipEntry ze = en.nextElement();
                            if (ze != null && !ze.isDirectory()) {
                                unzipSize += ze.getSize();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            var entry = unzipFile.getNextEntry();
            while (entry != null) {
                var unzipEntryName = entry.getName();
                {
                    var dotDot = "..";
                    // Names containing ".." anywhere or starting with "/" are refused before the
                    // canonical check, so even "a..b.txt" fails.
                    if (unzipEntryName.contains(dotDot) || unzipEntryName.startsWith("/")) {
                        throw new SecurityException("Zip entry contains illegal characters: " + unzipEntryName);
                    }
                    {
                        var lower = unzipEntryName.toLowerCase();
                        var extName = ".mdb";
                        // Names ending in ".mdb", in any case, are passed through
                        // NameDecoder.decode, and the decoded name still goes through the
                        // canonical check below.
                        if (lower.endsWith(extName)) {
                            unzipEntryName = NameDecoder.decode(unzipEntryName);
                        }
                    }
                }
                var unzipEntryFile = new File(unzipDir, unzipEntryName);
                if (!isInsideDir(file, unzipEntryFile)) {
                    throw new SecurityException("Zip entry is outside of the target dir: " + unzipEntryName);
                }
                if (entry.isDirectory()) {
                    unzipEntryFile.mkdirs();
                } else {
                    // Existing files are not recreated; FileOutputStream then truncates them.
                    if (!unzipEntryFile.exists()) {
                        unzipEntryFile.getParentFile().mkdirs();
                        unzipEntryFile.createNewFile();
                    }
                    try (var output = new BufferedOutputStream(new FileOutputStream(unzipEntryFile))) {
                        final int BUFFER_SIZE = 8192;// 8kb
                        var buffer = new byte[BUFFER_SIZE];
                        var outPerc = 0;
                        while (true) {
                            var numBytesRead = unzipFile.read(buffer);
                            if (numBytesRead == -1) {
                                break;
                            }
                            output.write(buffer, 0, numBytesRead);
                            // Progress maps into the range from task.code up to 100 and is sent
                            // only when the integer percent changes. Example: code 40, percent 50
                            // gives 40 + 60 * 50 / 100 = 70.
                            if (unzipSize != 0 && task != null) {
                                unzipedSize += numBytesRead;
                                var percent = (int) (unzipedSize * 100 / unzipSize);
                                if(outPerc == percent){
                                    continue;
                                }
                                outPerc = percent;
                                // task.payload is cast to ProgressHandler here, so it must hold
                                // one whenever sizes are known.
                                int changedStart = task.code;
                                ((ProgressHandler) task.payload).onProgress(changedStart + ((100 - changedStart) * percent / 100));
                            }
                        }
                        output.flush();
                    }
                }
                unzipFile.closeEntry();
                entry = unzipFile.getNextEntry();
            }
            isCompleted = true;
        } catch (Exception e) {
            isCompleted = false;
            e.printStackTrace();
            if (task != null) {
                task.onUiUnzipFailed();
            }
        } finally {
            // The completion callback needs a known total and all of it counted, so with no task
            // or a zero total only the return value reports success.
            if (unzipSize != 0l && unzipedSize >= unzipSize) {
                if (task != null) {
                    task.onUiUnzipped();
                }
            }
        }
        return isCompleted;
    }

    /**
     * The progress total is is.available() taken before reading, while each entry adds its
     * compressed size. Example: available 2000 and a 500-byte compressed entry post 25%; when
     * available is 0, nothing is posted.
     */
    public static void unzipStream(InputStream is, String locationPath, ProgressNotifier notifier) throws IOException {
        var unzipTargetFolder = new File(locationPath);
        if (!unzipTargetFolder.exists()) {
            unzipTargetFolder.mkdirs();
        }
        int totalSize = is.available();
        try (var zis = new ZipInputStream(new BufferedInputStream(is))) {
            long extractedSize = 0l;
            var zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                // Names are joined to the folder by string concatenation and then checked, so an
                // entry like "../x" resolves outside and throws.
                var outputPath = locationPath + File.separator + zipEntry.getName();
                if (!isInsideDir(new File(locationPath + File.separator), new File(outputPath))) {
                    throw new SecurityException("Zip entry is outside of the target dir: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    var entryDir = new File(outputPath);
                    entryDir.mkdirs();
                } else {
                    zipEntry.getName();
                    new File(outputPath).getParentFile().mkdirs();
                    try (var bos = new BufferedOutputStream(new FileOutputStream(outputPath))) {
                        int bytesRead;
                        int bufferSize = 8192;
                        var buffer = new byte[bufferSize];
                        while ((bytesRead = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                        }
                        extractedSize += zipEntry.getCompressedSize();
                        if (totalSize > 0l) {
                            notifier.postProgress((int) (extractedSize * 100l / totalSize));
                        }
                    }
                }
                zis.closeEntry();
                zipEntry = zis.getNextEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after printing; the finally still dismisses the notifier.
            throw e;
        } finally {
            notifier.dismiss();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Adding the separator to the
     * prefix keeps "/data/app2/x" from matching the folder "/data/app". A target equal to the
     * folder itself is accepted.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        var dirPath = dir.getCanonicalPath();
        var targetPath = target.getCanonicalPath();
        var prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return targetPath.equals(dirPath) || targetPath.startsWith(prefix);
    }
}
