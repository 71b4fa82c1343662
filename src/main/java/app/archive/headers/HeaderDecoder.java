package app.archive.headers;

import java.util.ArrayList;
import java.util.List;

import app.archive.model.DirectoryEntry;
import app.archive.model.Position;
import app.archive.model.ZipParameters;
import app.file.LittleEndianReader;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ExtraDataRecord;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.AesVersion;
import net.lingala.zip4j.model.enums.CompressionMethod;

/**
 * Reads the parts of a local file header that follow its fixed fields: the extra field records,
 * and from them the zip64 sizes and the AES parameters.
 */
public final class HeaderDecoder {
    public static final int ZIP64_EXTRA_FIELD = 0x0001;
    public static final int AES_EXTRA_DATA_RECORD = 0x9901;

    public final LittleEndianReader reader = new LittleEndianReader();

    /** Splits the extra field into records: id (2 bytes), size (2), data. */
    public List<ExtraDataRecord> readExtraFields(int length, byte[] bytes) {
        List<ExtraDataRecord> records = new ArrayList<>();
        int index = 0;
        while (index + 4 <= length) {
            int id = LittleEndianReader.readShortLE(index, bytes);
            int size = LittleEndianReader.readShortLE(index + 2, bytes);
            index += 4;
            if (size > length - index) {
                break;
            }
            ExtraDataRecord record = new ExtraDataRecord();
            record.setHeader(id);
            record.setSizeOfData(size);
            byte[] data = new byte[size];
            System.arraycopy(bytes, index, data, 0, size);
            record.setData(data);
            records.add(record);
            index += size;
        }
        return records;
    }

    /**
     * The zip64 record holds, in order, the values whose 32-bit field is all ones: uncompressed
     * size, compressed size, local header offset (8 bytes each), disk number (4). They go to
     * endPosition, startPosition, markPosition and disk; null when there is no record.
     */
    public static Position resolveZip64(List extraFields, LittleEndianReader reader, long uncompressedSize,
                                        long compressedSize, long offset, int disk) {
        if (extraFields == null) {
            return null;
        }
        for (Object item : extraFields) {
            ExtraDataRecord record = (ExtraDataRecord) item;
            if (record.getHeader() != ZIP64_EXTRA_FIELD) {
                continue;
            }
            byte[] data = record.getData();
            Position position = new Position();
            int index = 0;
            if (uncompressedSize == 0xFFFFFFFFL && index + 8 <= data.length) {
                position.endPosition = reader.readLongLE(index, data);
                index += 8;
            }
            if (compressedSize == 0xFFFFFFFFL && index + 8 <= data.length) {
                position.startPosition = reader.readLongLE(index, data);
                index += 8;
            }
            if (offset == 0xFFFFFFFFL && index + 8 <= data.length) {
                position.markPosition = reader.readLongLE(index, data);
                index += 8;
            }
            if (disk == 0xFFFF && index + 4 <= data.length) {
                position.disk = LittleEndianReader.readIntLE(index, data);
            }
            return position;
        }
        return null;
    }

    /**
     * An AES record (version 2 bytes, vendor "AE", key strength 1 byte, compression method 2
     * bytes) marks the entry AES-encrypted (version 4) and gives its parameters.
     */
    public static void applyAesHeader(DirectoryEntry header, LittleEndianReader reader) throws ZipException {
        if (header.extraFields == null) {
            return;
        }
        for (Object item : header.extraFields) {
            ExtraDataRecord record = (ExtraDataRecord) item;
            if (record.getHeader() != AES_EXTRA_DATA_RECORD) {
                continue;
            }
            byte[] data = record.getData();
            if (data == null || data.length < 7) {
                throw new ZipException("corrupt AES extra data records");
            }
            ZipParameters parameters = new ZipParameters();
            parameters.encryptionMethod = AesVersion.getFromVersionNumber(LittleEndianReader.readShortLE(0, data));
            parameters.aesKeyStrength = AesKeyStrength.getAesKeyStrengthFromRawCode(data[4] & 0xFF);
            parameters.compressionMethod = CompressionMethod.getCompressionMethodFromCode(LittleEndianReader.readShortLE(5, data));
            header.parameters = parameters;
            header.version = 4;
            return;
        }
    }
}
