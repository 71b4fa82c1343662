/*
 * Data record for one unrecognised VIN with its database version and time, converted into a
 * BackupRecord of type UNK_VIN for local backup storage.
 */
package app.lanlaria;

import com.alibaba.fastjson.annotation.JSONField;

import app.backup.BackupRecord;
import app.backup.UniqueEntity;

public final class VinRecord extends UniqueEntity {
    public String VINCode;
    /**
     * db version
     */
    public String DBVersion;
    /**
     * record time
     */
    public long RecordTime;

    public VinRecord() {}

    public VinRecord(int i) {}

    /**
     * Excluded from fastjson serialisation. The type and time are set after buildBackupData, so
     * these are the values left on the result.
     */
    @JSONField(deserialize = false, serialize = false)
    public BackupRecord convert2BackupData() {
        BackupRecord item = new BackupRecord();
        item.buildBackupData(this);
        item.bizType = "UNK_VIN";
        item.createTime = RecordTime;
        return item;
    }
    @Override
    @JSONField(deserialize = false, serialize = false)
    public String getUniqueKey() {
        return VINCode + "|" + DBVersion;
    }
}
