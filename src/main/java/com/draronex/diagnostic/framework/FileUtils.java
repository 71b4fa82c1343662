/*
 * Byte-stream helpers for rewriting a file. fixProFile reads an optional header and range table
 * from the source, then streams the kept bytes into a freshly recreated target through copyBytes,
 * decoding each table number with readInt. closeQuietly closes both streams at the end, whatever
 * happened.
 */
package com.draronex.diagnostic.framework;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

    /**
     * An IOException from the first close skips closing the second stream.
     */
    public static void closeQuietly(FileInputStream fin, FileOutputStream fos) {
        try {
            if (fin != null) {
                fin.close();
            }
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies up to length bytes in buffer-sized reads. End of stream, a read shorter than the
     * buffer, or the final partial chunk ends the copy; an IOException is printed and stops it.
     * Example with a 4096-byte buffer and length 10000: two full reads of 4096 bytes, then one
     * read of at most 1808 bytes. A length of zero or less copies nothing.
     */
    public static void copyBytes(FileInputStream fin, FileOutputStream fos, int length, byte[] buff) {
        int size = 0;
        int bytes;
        while (size < length) {
            bytes = length - size;
            try {
                if (bytes > buff.length) {
                    bytes = fin.read(buff);
                    if (bytes < 0) {
                        break;
                    }
                    fos.write(buff, 0, bytes);
                    if (bytes != buff.length) {
                        break;
                    }
                    size += bytes;
                } else {
                    bytes = fin.read(buff, 0, bytes);
                    if (bytes < 0) {
                        break;
                    }
                    fos.write(buff, 0, bytes);
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    // Copies proFile to bakFile; when the file starts with the magic header,
    // the byte ranges listed after it are left out of the copy.
    public static boolean fixProFile(String proFile, String bakFile) {
        FileOutputStream fos = null;
        FileInputStream fin = null;
        boolean result = false;
        // The target is deleted and recreated first, so after any failure below it is left empty
        // or only partly written.
        File newFile = new File(bakFile);
        if (newFile.exists()) {
            newFile.delete();
        }
        try {
            newFile.createNewFile();
        } catch (IOException e) {
            return false;
        }
        try {
            fin = new FileInputStream(proFile);
            fos = new FileOutputStream(bakFile);
            byte[] diamond = new byte[8];
            int index = 0;
            // A source shorter than eight bytes copies nothing, and the method returns false.
            if (fin.read(diamond) == diamond.length) {
                byte[] buff = new byte[4096];
                int size;
                if (diamond[0] == (byte) 0 && diamond[1] == (byte) 1 && diamond[2] == (byte) 1 && diamond[3] == (byte) 9 && diamond[4] == (byte) 8 && diamond[5] == (byte) 7 && diamond[6] == (byte) 1 && diamond[7] == ')') {
                    // One byte gives the number of ranges, from 0 to 255, or -1 at end of stream.
                    size = fin.read();
                    if (size > 0) {
                        int[] startIndexes = new int[size];
                        int[] sizes = new int[size];
                        byte[] bs = new byte[4];
                        // Each range is two 4-byte big-endian ints: its start, then its length.
                        while (index < size) {
                            if (fin.read(bs) < 4) {
                                break;
                            }
                            startIndexes[index] = FileUtils.readInt(bs);
                            if (fin.read(bs) < 4) {
                                break;
                            }
                            sizes[index] = FileUtils.readInt(bs);
                            index++;
                        }
                        // A truncated table returns false with nothing written.
                        if (index < size) {
                            return result;
                        }
                        int oldStartIndex = 0;
                        // Starts count positions in the output, not the source: each step copies
                        // start[i] minus the previous start, then skips that range. Example with
                        // ranges (4,2) and (10,3): copy 4, skip 2, copy 6, skip 3, then copy the
                        // rest.
                        for (index = 0; index < size; index++) {
                            FileUtils.copyBytes(fin, fos, startIndexes[index] - oldStartIndex, buff);
                            fin.skip((long) sizes[index]);
                            oldStartIndex = startIndexes[index];
                        }
                        FileUtils.copyBytes(fin, fos, fin.available(), buff);
                        fos.flush();
                    } else {
                        // With the header but no ranges, the header and the count byte are
                        // dropped, and the rest is copied as-is.
                        while (true) {
                            int bytes = fin.read(buff);
                            if (bytes <= 0) {
                                break;
                            }
                            fos.write(buff, 0, bytes);
                        }
                        fos.flush();
                    }
                } else {
                    // Without the header, the eight bytes already read are written back first, so
                    // the copy keeps the source's bytes in order.
                    fos.write(diamond, 0, diamond.length);
                    while (true) {
                        size = fin.read(buff);
                        if (size <= 0) {
                            break;
                        }
                        fos.write(buff, 0, size);
                    }
                    fos.flush();
                }
                result = true;
            }
        } catch (IOException e) {
            Log.i("DRARONEX", "ProGuard.fixPro failed!" + e.getMessage());
        } finally {
            closeQuietly(fin, fos);
        }
        return result;
    }

    /**
     * Decodes four bytes as a big-endian int, masking each shifted byte so its sign extension
     * cannot spill into the other positions. Example: {0, 0, 1, 2} gives 258.
     */
    public static int readInt(byte[] bitMask) {
        return (((bitMask[0] << 24) & -16777216) | ((bitMask[1] << 16) & 16711680)) | ((bitMask[2] << 8) & 65280) | (bitMask[3] & 255);
    }
}
