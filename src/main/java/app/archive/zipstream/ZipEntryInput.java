package app.archive.zipstream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.CRC32;

import app.archive.headers.HeaderDecoder;
import app.archive.model.DirectoryEntry;
import app.archive.model.RtkConfig;
import net.lingala.zip4j.exception.ZipException;

/**
 * Reads the archive one entry at a time: the caller parses the local header into entryHeader and
 * sets reader; read() then gives the entry's bytes and checks their CRC at its end.
 */
public final class ZipEntryInput extends InputStream {
    public PushbackInputStream stream;
    public RtkConfig config;
    public HeaderDecoder decoder;
    public CRC32 crc;
    public DirectoryEntry entryHeader;
    public DecompressorBase reader;
    public boolean headerParsed;
    public boolean eof;
    public boolean done;

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int read = read(one, 0, 1);
        return read == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (entryHeader == null || reader == null || done) {
            return -1;
        }
        int read = reader.read(b, off, len);
        if (read == -1) {
            done = true;
            verifyCrc();
            return -1;
        }
        crc.update(b, off, read);
        return read;
    }

    /** The CRC field (compressedSize in this model) must match what was read; AES entries carry a MAC instead. */
    private void verifyCrc() throws ZipException {
        DirectoryEntry header = entryHeader;
        if (header.directory || header.version == 4 || header.compressedSize == 0) {
            return;
        }
        if (header.compressedSize != crc.getValue()) {
            throw new ZipException("Reached end of entry, but crc verification failed for " + header.fileName,
                    ZipException.Type.CHECKSUM_MISMATCH);
        }
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }
}
