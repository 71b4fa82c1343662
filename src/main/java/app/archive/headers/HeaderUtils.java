package app.archive.headers;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import app.archive.model.FileHeader;
import app.archive.model.ZipEntry2;
import app.archive.model.ZipModel;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.enums.CompressionMethod;

public final class HeaderUtils {
    /** The central directory header with exactly this name, or null. */
    public static ZipEntry2 findHeader(ZipModel zipModel, String fileName) {
        if (zipModel == null || zipModel.headers == null || fileName == null) {
            return null;
        }
        for (Object item : zipModel.headers.headers) {
            ZipEntry2 header = (ZipEntry2) item;
            if (fileName.equals(header.fileName)) {
                return header;
            }
        }
        return null;
    }

    /** UTF-8 when the entry says so, else the configured charset (UTF-8 when none is set). */
    public static String decodeFileName(byte[] bytes, boolean utf8, Charset charset) {
        if (utf8 || charset == null) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return new String(bytes, charset);
    }

    /** An AES entry keeps its real compression method in its AES parameters. */
    public static CompressionMethod compressionOf(FileHeader header) throws ZipException {
        if (header.compressionMethod != CompressionMethod.AES_INTERNAL_ONLY) {
            return header.compressionMethod;
        }
        if (header.parameters == null) {
            throw new ZipException("AesExtraDataRecord not present in local header for aes encrypted data");
        }
        return header.parameters.compressionMethod;
    }
}
