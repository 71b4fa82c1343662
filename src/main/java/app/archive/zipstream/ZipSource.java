package app.archive.zipstream;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import app.archive.model.ZipEntry2;

/**
 * The raw bytes of an archive, read from its local header on after seekEntry.
 */
public abstract class ZipSource extends InputStream {
    public RandomAccessFile randomAccessFile;
    public byte[] singleByte = new byte[1];

    /** Positions the source on the entry's local file header. */
    public abstract void seekEntry(ZipEntry2 entry) throws IOException;

    /** Offset of the entry's local header: the zip64 value when the entry has one. */
    public static long localHeaderOffset(ZipEntry2 entry) {
        return entry.position != null && entry.position.markPosition != -1 ? entry.position.markPosition : entry.hash;
    }

    @Override
    public int read() throws IOException {
        int read = read(singleByte);
        return read == -1 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return randomAccessFile.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
    }
}
