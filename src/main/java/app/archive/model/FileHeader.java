/*
 * Common base for archive entry headers, holding sizes, offsets, compression, encryption, name,
 * flags and position. Sizes and the local header offset start at zero, and version starts at 1.
 */
package app.archive.model;

import net.lingala.zip4j.model.ZipHeader;

import java.util.List;

import net.lingala.zip4j.model.enums.CompressionMethod;

public abstract class FileHeader extends ZipHeader {
    public long compressedSize;
    public long uncompressedSize;
    public int diskNumber;
    public long localHeaderOffset;
    public CompressionMethod compressionMethod;
    public boolean encrypted;
    public ZipParameters parameters;
    public int version;
    public boolean hasDataDescriptor;

    public long lastModified;
    public boolean utf8;
    public byte[] data;
    public boolean directory;
    public String fileName;
    public List extraFields;
    public Position position;

    public FileHeader() {
        this.compressedSize = 0L;
        this.uncompressedSize = 0L;
        this.localHeaderOffset = 0L;
        this.version = 1;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only fileName, so two headers with different sizes but the same name
        // compare equal.
        if (o == null) {
            return false;
        }
        if (!(o instanceof FileHeader)) {
            return false;
        }
        FileHeader fileHeader = (FileHeader) o;
        return fileName.equals(fileHeader.fileName);
    }

    @Override
    public int hashCode() {
        return fileName == null ? 0 : fileName.hashCode();
    }
}
