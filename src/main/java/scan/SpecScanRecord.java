package scan;

import android.util.SparseArray;

import app.bytes.HexUtils;

/**
 * The advertising data structures of a scan record (length, type, data), of which the
 * manufacturer specific data (type 0xFF: company id, then data) is kept by company.
 */
public final class SpecScanRecord {
    public final SparseArray<byte[]> manufacturerData = new SparseArray<>();
    public String deviceName;
    public final byte[] bytes;

    private SpecScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Null for a missing or malformed record. */
    public static SpecScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        SpecScanRecord record = new SpecScanRecord(scanRecord);
        int index = 0;
        try {
            while (index < scanRecord.length) {
                int length = scanRecord[index++] & 0xFF;
                if (length == 0) {
                    break;
                }
                int type = scanRecord[index] & 0xFF;
                int dataStart = index + 1;
                int dataLength = length - 1;
                if (type == 0xFF && dataLength >= 2) {
                    int company = (scanRecord[dataStart] & 0xFF) | ((scanRecord[dataStart + 1] & 0xFF) << 8);
                    byte[] data = new byte[dataLength - 2];
                    System.arraycopy(scanRecord, dataStart + 2, data, 0, data.length);
                    record.manufacturerData.put(company, data);
                } else if (type == 0x08 || type == 0x09) {
                    record.deviceName = new String(scanRecord, dataStart, dataLength);
                }
                index += length;
            }
        } catch (Exception e) {
            return null;
        }
        return record;
    }

    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerData.get(manufacturerId);
    }

    @Override
    public String toString() {
        return "SpecScanRecord {name=" + deviceName + ", bytes=" + HexUtils.toHex(bytes) + "}";
    }
}
