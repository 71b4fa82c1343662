package app.archive.zipstream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.archive.model.ZipEntry2;

/**
 * One archive file, or a split archive (.z01, .z02, ..., .zip) whose offsets count within each
 * part: reading goes on into the next part at the end of one.
 */
public final class SingleSource extends ZipSource {
    public File zipFile;
    public boolean splitArchive;
    public int currentSplit;
    public int lastSplitNumber;

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = randomAccessFile.read(b, off, len);
        if (read == len || !splitArchive || currentSplit == lastSplitNumber) {
            return read;
        }
        // This part ended before len bytes: go on in the next one.
        openSplit(currentSplit + 1);
        read = Math.max(read, 0);
        int more = randomAccessFile.read(b, off + read, len - read);
        return more > 0 ? read + more : read;
    }

    @Override
    public void seekEntry(ZipEntry2 entry) throws IOException {
        if (splitArchive && currentSplit != entry.diskNumber) {
            openSplit(entry.diskNumber);
        }
        randomAccessFile.seek(localHeaderOffset(entry));
    }

    private void openSplit(int split) throws IOException {
        File part;
        if (split == lastSplitNumber) {
            part = zipFile;
        } else {
            String path = zipFile.getPath();
            String base = path.substring(0, path.lastIndexOf('.'));
            part = new File(base + (split >= 9 ? ".z" : ".z0") + (split + 1));
        }
        if (!part.exists()) {
            throw new IOException("zip split file does not exist: " + part);
        }
        randomAccessFile.close();
        randomAccessFile = new RandomAccessFile(part, "r");
        currentSplit = split;
    }
}
