package app.archive.zipstream;

import java.io.IOException;

import app.archive.model.ZipEntry2;

/**
 * An archive in numbered parts (.zip.001, .zip.002, ...), read as one file whose offsets run on
 * across the parts.
 */
public final class SplitSource extends ZipSource {
    @Override
    public void seekEntry(ZipEntry2 entry) throws IOException {
        randomAccessFile.seek(localHeaderOffset(entry));
    }
}
